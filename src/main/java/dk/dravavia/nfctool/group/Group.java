package dk.dravavia.nfctool.group;

import dk.dravavia.nfctool.setting.Setting;

import java.util.List;

/**
 * A named group of settings as read from the tag: where it starts, who may access it, and the
 * settings NfcHandler sorts into it. Plain holder, like Device.
 */
public class Group {

    private short startLocation;
    private AccessLevel accessLevel;
    private String name;
    private List<Setting> settings;

    public short getStartLocation() {
        return startLocation;
    }

    public void setStartLocation(short startLocation) {
        this.startLocation = startLocation;
    }

    public AccessLevel getAccessLevel() {
        return accessLevel;
    }

    public void setAccessLevel(AccessLevel accessLevel) {
        this.accessLevel = accessLevel;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Setting> getSettings() {
        return settings;
    }

    public void setSettings(List<Setting> settings) {
        this.settings = settings;
    }
}
