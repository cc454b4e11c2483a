/*
 * Holds one directory user or group with its name, DN, type and member names. Equality, hashing
 * and ordering use the name alone, so a set of these holds one object per name.
 */
package nxd.adap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class AdapObject implements Comparable {

    public static final int USER_TYPE   = 1;
    public static final int GROUP_TYPE  = 2;

    // This is sAMAccountName.
    public String name                  = "";
    // This is actual DN in LDAP.
    public String distinguishedName     = "";
    /**
     * addMember fills it with member names, not DNs.
     */
    public List<String> memberList      = null;
    public int objectId                 = 0;
    public int objectType               = 0;
    public String azId                  = "";
    
    public AdapObject(String name) {
        this.name = name;
        this.memberList = new ArrayList<>();
    }
    
    public AdapObject(String name, String distinguishedName) {
        this(name);
        this.distinguishedName = distinguishedName;
    }
    
    public void addMember(String member) {
        memberList.add(member);
    }

    @Override
    public String toString() {
        return "AdapObject{" + "name=" + name + ", dname=" + distinguishedName + ", id=" + objectId + 
                ", type=" + objectType + ", azId=" + azId + ", memberList=" + Arrays.toString(memberList.toArray()) + '}';
    }

    /**
     * Casts without checking the type, so comparing with anything other than an AdapObject throws
     * ClassCastException.
     */
    @Override
    public int compareTo(Object o) {
        AdapObject other = (AdapObject) o;
        return this.name.compareTo(other.name);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Because getClass is compared, a subclass instance never equals an AdapObject with the
        // same name.
        if (getClass() != obj.getClass()) {
            return false;
        }
        
        final AdapObject other = (AdapObject) obj;
        return this.name.equals(other.name);
    }

    @Override
    public int hashCode() {
        // For name "ab", whose hashCode is 3105, this gives 89*5 + 3105 = 3550.
        int hash = 5;
        hash = 89 * hash + Objects.hashCode(this.name);
        return hash;
    }    
}
