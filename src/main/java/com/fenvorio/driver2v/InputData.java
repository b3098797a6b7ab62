package com.fenvorio.driver2v;

import com.fenvorio.driver2v.helpers.AppManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The form fields that SingletonRest's calls send for the signed-in driver.
 */
public class InputData {

    /**
     * A fresh map on each call, so a caller may add its own fields.
     */
    public Map<String, String> data() {
        Map<String, String> map = new HashMap<>();
        map.put("did", AppManager.getInstance().userId);
        map.put("udid", AppManager.getInstance().getUdId());
        return map;
    }
}
