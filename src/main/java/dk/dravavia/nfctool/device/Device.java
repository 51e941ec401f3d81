/*
 * A mutable record for one device, holding its identity, network settings as text, a password,
 * counts, a group list, a version byte and an update flag. Each field is read and written through
 * a plain getter and setter that performs no checks.
 */
package dk.dravavia.nfctool.device;

import dk.dravavia.nfctool.group.Group;

import java.util.List;

public class Device {

    private int id;
    private String name;
    /**
     * The update state is null until it is set, because no default is given.
     */
    private Flag flag;
    private String serialNumber;
    private String wlrUID;
    private String iotConStr;
    /**
     * The network settings are kept as plain text and nothing here checks their format, so any
     * validation, such as with IPV4TextValidator, has to happen before the setter is called.
     */
    private String wlrNwIP;
    private String wlrNwMask;
    private String wlrNwGateway;
    private String wlrNwDNS;
    private String password;
    /**
     * This count is stored separately from the groups list, and nothing ties it to groups.size(),
     * so the two can disagree unless the caller sets both.
     */
    private int noOfGroups;
    private int noOfSettings;
    private List<Group> groups;
    /**
     * The version is a signed byte, so values above 127 read back as negative numbers.
     */
    private byte version;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Flag getFlag() {
        return flag;
    }

    public void setFlag(Flag flag) {
        this.flag = flag;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getWlrUID() {
        return wlrUID;
    }

    public void setWlrUID(String wlrUID) {
        this.wlrUID = wlrUID;
    }

    public String getIotConStr() {
        return iotConStr;
    }

    public void setIotConStr(String iotConStr) {
        this.iotConStr = iotConStr;
    }

    public String getWlrNwIP() {
        return wlrNwIP;
    }

    public void setWlrNwIP(String wlrNwIP) {
        this.wlrNwIP = wlrNwIP;
    }

    public String getWlrNwMask() {
        return wlrNwMask;
    }

    public void setWlrNwMask(String wlrNwMask) {
        this.wlrNwMask = wlrNwMask;
    }

    public String getWlrNwGateway() {
        return wlrNwGateway;
    }

    public void setWlrNwGateway(String wlrNwGateway) {
        this.wlrNwGateway = wlrNwGateway;
    }

    public String getWlrNwDNS() {
        return wlrNwDNS;
    }

    public void setWlrNwDNS(String wlrNwDNS) {
        this.wlrNwDNS = wlrNwDNS;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getNoOfGroups() {
        return noOfGroups;
    }

    public void setNoOfGroups(int noOfGroups) {
        this.noOfGroups = noOfGroups;
    }

    public int getNoOfSettings() {
        return noOfSettings;
    }

    public void setNoOfSettings(int noOfSettings) {
        this.noOfSettings = noOfSettings;
    }

    public List<Group> getGroups() {
        return groups;
    }

    /**
     * Stores a reference to the caller's list rather than a copy, so later changes to that list
     * show through getGroups.
     */
    public void setGroups(List<Group> groups) {
        this.groups = groups;
    }

    public byte getVersion() {
        return version;
    }

    public void setVersion(byte version) {
        this.version = version;
    }

}
