/*
 * Integer arithmetic for majority and minority counts; integer division rounds down.
 */
package com.peldavik.db.replication;

public class Quorum {

    private Quorum() {}

    public static int majority(int count) { //majority is "half of the sum plus one"
        return count / 2 + 1;
    }

    /**
     * Example: number 4 gives majority(5)=3, minus 1, so 2; number 5 gives 3.
     */
    public static int minorityAbove(int number) {
        return Quorum.majority(number + 1) - 1;
    }

    public static int minorityBelow(int number) {
        return Quorum.majority(number + 1) - 1;
    }

    public static int quorumSize(int numLeaders) {
        return Quorum.majority(numLeaders);
    }
}
