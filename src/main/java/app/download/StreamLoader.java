/*
 * Fetches a URL with GET on its own thread and hands the open response body to a StreamListener.
 * Other response codes go to onFailure and exceptions go to onError, and each of these is also
 * reported through Logger. The stream and connection are closed in finally whatever the outcome.
 */
package app.download;

import app.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class StreamLoader extends Thread{

     /**
     * 下载地址
     */
    public URL url;

    /**
     * May be null; every callback below is guarded.
     */
    public StreamListener listener;

    public InputStream is;

    public OutputStream os;

    public int offset;

    public HttpURLConnection conn;

    public int isFinish=0;

    public Exception e = null;

    public StreamLoader(String httpurl, StreamListener listener) {
        try {
            this.url = new URL(httpurl);
        }catch (MalformedURLException e){
            Logger.logException("url格式异常"+httpurl,e);
        }
        this.listener = listener;
    }
    public StreamLoader(URL httpurl, StreamListener listener) {
        this.url = httpurl;
        this.listener = listener;
    }


    @Override
    public void run() {
        HttpURLConnection connection=null;
        InputStream stream=null;
        try {
            Logger.logErrorIfEnabled("准备进行：" + url.getHost()+url.getPath()+"的文件数据读取");
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Charset", "UTF-8");
            // 7000 ms limits connecting and reading separately, so a stalled server ends in
            // onError.
            connection.setConnectTimeout(7000);  //设置连接超时时间
            connection.setReadTimeout(7000);     //设置读取超时时间
            connection.setUseCaches(true);
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.connect();
            int code = connection.getResponseCode();
            // Only 200 counts as success; any other code, 206 included, goes to onFailure.
            if (code == HttpURLConnection.HTTP_OK) {
                // 获得输入流,以字节的方式
                stream = connection.getInputStream();
                if (listener != null) {
                    // The stream is closed as soon as onStream returns, so the listener must read
                    // all of it inside the callback, on this thread.
                    listener.onStream(stream);
                }
                stream.close();
                connection.disconnect();
            }else {
                if (listener != null)
                    listener.onFailure(code);
                Logger.reportError(url+" HttpLoad失败  Code:"+code);
            }
        } catch (Exception ioe ){
            // A malformed address leaves url null, and that failure is reported here as well.
            if (listener != null)
                listener.onError(ioe);
            Logger.reportError(url+" HttpLoad失败  ioe:"+ioe.getMessage());
        }finally {
            if (stream!=null){
                try {
                    stream.close();
                }catch (IOException ignored){}
            }
            if (connection!=null){
                connection.disconnect();
            }
        }
    }
}
