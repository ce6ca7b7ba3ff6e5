/*
 * Holds a named group of devices built from a JSON object, tests whether a device belongs to it by
 * comparing IMEIs and lists the member IMEIs as a JSON array. The constructor reads only the name,
 * so the device list stays null until setDevicesInGroup is called, and both deviceInGroup and
 * getDevicesImeis need that call first.
 */
package com.dornevia.jchavez17.smarttrack;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupElement {

    String groupName;
    ArrayList<DeviceElement> devicesInGroup;
    int groupId;

    public GroupElement(JSONObject respose) throws JSONException {
        setGroupName(respose.getString("name"));
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public ArrayList<DeviceElement> getDevicesInGroup() {
        return devicesInGroup;
    }

    public void setDevicesInGroup(ArrayList<DeviceElement> devicesInGroup) {
        this.devicesInGroup = devicesInGroup;
    }

    public boolean deviceInGroup(DeviceElement device) {
        for (DeviceElement deviceInGroup : getDevicesInGroup()) {
            // IMEIs are compared ignoring case, and the first match ends the search.
            if(device.getImei().equalsIgnoreCase(deviceInGroup.getImei())) return true;
        }
        return false;
    }

    public JSONArray getDevicesImeis() {
        JSONArray imeis = new JSONArray();
        for (DeviceElement device : devicesInGroup) {
            imeis.put(device.getImei());
        }
        return imeis;
    }

}
