/*
 * Combines four size figures, an extra weight and a fixed bonus into sums, then turns those sums
 * into percentages of the full total. Each compute method rebuilds its sum from the current static
 * inputs and stores it in a matching field, which holds -1 until that method first runs.
 * getWeightedPercent chooses by an integer code: six codes scale the subtotal share by a per-code
 * weight, code 80 gives the share without the extra weight, and every other code gives 100.
 */
package app.layout.adapt;

public class ScoreCalculator {

    public static float totalScore = -1.0f;
    public static float scoreWithoutE = -1.0f;
    public static float subtotal = -1.0f;

    /**
     * Inputs that callers set before any compute call; they default to zero.
     */
    public static float dexSize;
    public static float specialResSize;
    public static float assetsSize;
    public static float soSize;
    public static float weightE;
    public static float bonus = 10.0f;

    public static void reset() {
    }

    /**
     * The bonus of 10 keeps the total above zero while the sizes are non-negative, so the
     * percentages below never divide by zero then.
     */
    public static float computeTotal() {
        totalScore = (dexSize + specialResSize + assetsSize + soSize + weightE + bonus);
        return totalScore;
    }

    public static float computeScoreWithoutE() {
        scoreWithoutE = (dexSize + specialResSize + assetsSize + soSize + bonus);
        return scoreWithoutE;
    }

    public static float computeSubtotal() {
        subtotal = (dexSize + specialResSize + assetsSize + soSize);
        return subtotal;
    }

    public static float scoreWithoutEPercent() {
        // Example: four sizes of 10, weightE 0 and bonus 10 give 50 / 50 = 100 here and 40 / 50 =
        // 80 in subtotalPercent. Each call also refreshes the stored sums.
        return (computeScoreWithoutE() / computeTotal()) * 100.0f;
    }

    public static float subtotalPercent() {
        return (computeSubtotal() / computeTotal()) * 100.0f;
    }

    /**
     * With the four sizes at 20, weightE at 10 and a bonus of 10, the total is 100. Code 50
     * returns 0.2 * 80 = 16, code 80 returns 90, and any other code returns 100.
     */
    public static float getWeightedPercent(int percent, int stage) {
        if (isMainCode(stage)) {
            return getWeight(stage) * subtotalPercent();
        }
        if (isCode80(stage)) {
            return scoreWithoutEPercent();
        }
        isCode92(stage);
        return 100.0f;
    }

    public static boolean isMainCode(int stage) {
        return stage == 50 || stage == 40 || stage == 60 || stage == 30 || stage == 70 || stage == 10;
    }

    public static boolean isCode80(int stage) {
        return stage == 80;
    }

    public static boolean isCode92(int stage) {
        return stage == 92;
    }

    /**
     * Codes 30 and 70 share a weight of 0.95. The 1.0 fallback is reached only from direct calls,
     * because getWeightedPercent calls this only for the six codes isMainCode accepts, and each of
     * those has its own entry.
     */
    public static float getWeight(int stage) {
        if (stage == 50) {
            return 0.2f;
        }
        if (stage == 10) {
            return 0.35f;
        }
        if (stage == 40) {
            return 0.55f;
        }
        if (stage == 60) {
            return 0.9f;
        }
        if (stage == 30) {
            return 0.95f;
        }
        if (stage == 70) {
            return 0.95f;
        }
        return 1.0f;
    }
}
