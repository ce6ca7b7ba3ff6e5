/*
 * Unit tests of the element classes, each built directly from a JSON object with no server or
 * activity involved. They cover DeviceElement unit conversions and images, ConnectionElement
 * ignition parsing, LocationElement ids, radius and risk flag, and GroupElement IMEI matching. The
 * JSON is written in org.json's lenient form, with unquoted keys and single-quoted strings.
 */
package com.dornevia.jchavez17.smarttrack;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

import static com.dornevia.jchavez17.smarttrack.R.drawable.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Rules of the parsed units, positions, places and groups. */
public class ElementsTest {

    @Test
    public void unitValuesShowInTheChosenUnits() throws JSONException {
        DeviceElement d = device();
        // Argument 0 selects imperial output and 1 metric. Speed 100 km/h becomes 62.1 mph,
        // odometer 10 km becomes 6.2 mi, reference_distance 2 becomes 1.2 mi, and 20 °C becomes
        // 68.0 °F (20 × 9/5 + 32). Battery 55 becomes "55%".
        assertEquals(Arrays.asList("62.1 mph", "6.2 mi", "1.2 mi", "20.0 °C", "68.0 °F", "55%"), Arrays.asList(d.getSpeedWithUnit(0),
                d.getOdometerWithUnit(0), d.getDistanceWithUnit(0), d.getTemperatureWithUnit(1), d.getTemperatureWithUnit(0),
                d.getBatteryPercentage()));
    }

    @Test
    public void engineAndHeadingImages() throws JSONException {
        DeviceElement d = device();
        // engine_status 1 gives the running-engine image; setting it to 3 gives the stopped one.
        assertEquals(motor_encendido_chico, d.engineStatusImage());
        d.setEngineStatus(3);
        assertEquals(motor_apagado_chico, d.engineStatusImage());
        // The pairs pin the sector edges: 22 is still north and 23 is northeast, 67 is northeast
        // and 68 is east, 337 is northwest and 338 wraps back to north, as does 359.
        int[] headings = {22, 23, 67, 68, 180, 337, 338, 359};
        int[] images = {orientation_n, orientation_ne, orientation_ne, orientation_e, orientation_s, orientation_nw,
                orientation_n, orientation_n};
        for (int i = 0; i < headings.length; i++) {
            d.heading = headings[i];
            assertEquals("rumbo " + headings[i], images[i], d.orientationImage());
        }
    }

    @Test
    public void positionsAndPlacesParse() throws JSONException {
        // The engine text is matched ignoring case. Any other value is neither on nor off, yet it
        // gets status id 3, the same as off.
        ConnectionElement on = connection("ON"), off = connection("off"), other = connection("unknown");
        assertTrue(on.isIgnitionOn() && !on.isIgnitionOff() && on.getEngineStatusId() == 1);
        assertTrue(off.isIgnitionOff() && !off.isIgnitionOn() && off.getEngineStatusId() == 3);
        assertTrue(!other.isIgnitionOn() && !other.isIgnitionOff() && other.getEngineStatusId() == 3);
        assertEquals("Parada", on.getEvent());

        LocationElement zone = new LocationElement(new JSONObject(
                "{id:5,name:'Z',latitude:25.1,longitude:-100.2,radius:'400',risk_zone:true}"), "circular");
        // A circular zone's id is its server id prefixed with "4_"; a point uses the prefix "3_".
        assertEquals("4_5", zone.getLocationElementId());
        // The radius arrives as the string '400' and still parses to 400.0.
        assertEquals(400.0, zone.getLocationElementRadius(), 0);
        assertTrue(zone.getLocationElementRiskZone());
        // A null risk_zone reads as false.
        assertFalse(new LocationElement(new JSONObject(
                "{id:6,name:'Z',latitude:25.1,longitude:-100.2,radius:400,risk_zone:null}"), "circular").getLocationElementRiskZone());
        // Latitude and longitude given as strings are accepted. A point with no risk_zone key
        // reports false.
        LocationElement point = new LocationElement(new JSONObject("{id:3,name:'P',latitude:'25.1',longitude:'-100.2',shared:true}"), "point");
        assertEquals("3_3", point.getLocationElementId());
        assertFalse(point.getLocationElementRiskZone());
    }

    @Test
    public void groupsMatchImeisIgnoringCaseAndListThemInOrder() throws JSONException {
        // deviceInGroup compares whole IMEIs ignoring case: "abc1" matches "ABC1", while the
        // prefix "abc" matches nothing. getDevicesImeis keeps the order in which the units were
        // added.
        GroupElement group = new GroupElement(new JSONObject("{name:'G'}"));
        group.setDevicesInGroup(new ArrayList<>(Arrays.asList(unit("ABC1"), unit("def2"))));
        assertTrue(group.deviceInGroup(unit("abc1")));
        assertFalse(group.deviceInGroup(unit("abc")));
        assertEquals("[\"ABC1\",\"def2\"]", group.getDevicesImeis().toString());
    }

    /**
     * Minimal unit fixture. The speed, odometer, temperature, battery and reference_distance
     * values feed the conversion checks above.
     */
    private static DeviceElement device() throws JSONException {
        return new DeviceElement(new JSONObject("{id:7,imei:'X',name:'N',latitude:25.5,longitude:-100.25,speed:100,heading:0,"
                + "engine_status:1,odometer:10,temperature:20,battery:55,event_type_name:'',last_connection:'',"
                + "city:'',address:'',reference:'',reference_distance:2}"));
    }

    private static ConnectionElement connection(String engine) throws JSONException {
        return new ConnectionElement(new JSONObject("{orientation:90,odometer:'1.0',lat:25.7,long:-100.3,events:'Parada',"
                + "speed:'0.0 km/h'}").put("engine_status", engine));
    }

    /**
     * A unit with only its IMEI set, which is all the group matching reads.
     */
    private static DeviceElement unit(String imei) {
        DeviceElement d = new DeviceElement();
        d.setImei(imei);
        return d;
    }
}
