/*
 * Groups a user's export profiles under one identifier; each profile lists the data sets it
 * exports.
 */
package kz.mellavia.model;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class UserExportData {

    private String soeid;
    
    private List<UserExportProfile> profiles = new ArrayList<>();
    
    public String getSoeid() {
        return soeid;
    }
    
    public void setSoeid(String soeid) {
        this.soeid = soeid;
    }
    
    public List<UserExportProfile> getProfiles() {
        return profiles;
    }
    
    public void setProfiles(List<UserExportProfile> profiles) {
        this.profiles = profiles;
    }
    
    public List<String> getProfileNames() {
        return getProfiles().stream().map(UserExportProfile::getName).collect(Collectors.toList());
    }
    
    /**
     * Returns any profile whose name equals the given one, or null if none does; a profile with a
     * null name makes this throw NullPointerException.
     */
    public UserExportProfile getProfile(String name) {
        return getProfiles().stream().filter(it -> it.getName().equals(name)).findAny().orElse(null);
    }
    
}
