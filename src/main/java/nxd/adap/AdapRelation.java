/*
 * Represents one membership, a child user or group inside a parent group. It is identified by the
 * key child->parent, which drives equality, hashing and both comparison methods.
 */
package nxd.adap;

import java.util.Objects;

public class AdapRelation implements Comparable {
    public static final int USER_TYPE   = 1;
    public static final int GROUP_TYPE  = 2;
    
    public String childName             = "";
    public String parentName            = "";
    public String relationKey           = "";
    public int childId                  = 0;
    public int parentId                 = 0;
    
    public AdapRelation(String childName, String parentName) {
        this.childName = childName;
        this.parentName = parentName;
        // The key is built only here, so changing childName or parentName later leaves the key,
        // and therefore equality, unchanged. Child u1 and parent g1 give u1->g1.
        this.relationKey = childName + "->" + parentName;
    }

    @Override
    public String toString() {
        return "AdapObject{" + "childName=" + childName + ", parentName=" + parentName + ", childId=" + childId + ", parentId=" + parentId + '}';
    }

    /**
     * Typed form of compareTo, with the same ordering by key.
     */
    public int compareRelation(AdapRelation other) {
        return this.relationKey.compareTo(other.relationKey);
    }
    
    @Override
    public int compareTo(Object o) {
        AdapRelation other = (AdapRelation) o;
        return this.relationKey.compareTo(other.relationKey);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        
        final AdapRelation other = (AdapRelation) obj;
        return this.relationKey.equals(other.relationKey);
    }

    @Override
    public int hashCode() {
        // For key k this is 13*7 + k.hashCode(), that is, 91 plus the string hash.
        int hash = 7;
        hash = 13 * hash + Objects.hashCode(this.relationKey);
        return hash;
    }

}
