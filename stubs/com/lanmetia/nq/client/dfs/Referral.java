package com.lanmetia.nq.client.dfs;

/**
 * Stand-in for a DFS referral of the absent DFS client: one target path.
 */
public class Referral {
    public String path;

    @Override
    public String toString() {
        return "Referral [path=" + path + "]";
    }
}
