package com.lanmetia.nq.client.dfs;

import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Keep;

import java.util.List;

/**
 * Class represents single entry contains one or more {@link Referral} objects.
 *
 */
@Corporate
@Keep
public class Entry implements Cloneable {

    protected String name;
    protected List<Referral> referrals;

    /* (non-Javadoc)
     * @see java.lang.Object#clone()
     */
    @Override
    protected Entry clone() throws CloneNotSupportedException {
        // Shallow copy: the clone shares the same referrals list as the original.
        return (Entry)super.clone();
    }

    protected void setReferrals(List<Referral> referrals) {
        // Stores the caller's list itself, so later changes by the caller show through this entry.
        this.referrals = referrals;
    }
    
    /**
     * Return the name related to this Entry
     * @return  Entry name
     */
    public String getName() {
        return name;
    }
    /**
     * Return the referrals related to this Entry
     * @return referrals
     */
    public List<Referral> getReferrals() {
        // Returns the stored list itself, which may be null.
        return referrals;
    }
    
    protected void setName(String name) {
        this.name = name;
    }

    protected String printReferrals() {
        if (null == referrals) {
            // Null and empty lists print as distinct words, so the two cases can be told apart in
            // logs.
            return "null";
        }
        if (referrals.isEmpty()) {
            return "empty";
        }

        StringBuilder sb = new StringBuilder();
        for (Referral referral : referrals) {
            // Each referral is wrapped in parentheses and followed by a comma, trailing one
            // included: two referrals print as "(a),(b),".
            sb.append("(" + referral);
            sb.append("),");
        }
        return sb.toString();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "Entry [name=" + name + ", referrals=" + printReferrals() + "]";
    }
}
