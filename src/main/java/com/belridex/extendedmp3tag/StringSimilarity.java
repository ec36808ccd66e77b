package com.belridex.extendedmp3tag;

/**
 * How alike two texts are, from 0 to 1, ignoring case: one minus the edit distance over the
 * length of the longer text. Equal texts give 1.
 */
class StringSimilarity {
    static double similarity(String s1, String s2) {
        s1 = s1.toLowerCase();
        s2 = s2.toLowerCase();
        int longer = Math.max(s1.length(), s2.length());
        if (longer == 0)
            return 1.0;
        return (longer - editDistance(s1, s2)) / (double) longer;
    }

    /**
     * Levenshtein distance: the fewest inserts, deletes and replacements that turn s1 into s2.
     */
    private static int editDistance(String s1, String s2) {
        int[] costs = new int[s2.length() + 1];
        for (int j = 0; j < costs.length; j++)
            costs[j] = j;
        for (int i = 1; i <= s1.length(); i++) {
            int diagonal = costs[0];
            costs[0] = i;
            for (int j = 1; j <= s2.length(); j++) {
                int above = costs[j];
                costs[j] = Math.min(Math.min(costs[j] + 1, costs[j - 1] + 1),
                        diagonal + (s1.charAt(i - 1) == s2.charAt(j - 1) ? 0 : 1));
                diagonal = above;
            }
        }
        return costs[s2.length()];
    }
}
