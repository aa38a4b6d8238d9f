package com.lorvedex.metricscollector.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class Server {
    public String name;
    public String ip;
    public int port;
    public boolean selected;
    public boolean https;
    public String protocol;

    public Server () {
    }

    /**
     * Requires the keys name, ip, bPort and selected; a missing or mistyped one makes the getter
     * throw JSONException. The https key is optional.
     */
    public Server(JSONObject jsonObject) throws JSONException {

        this.name = jsonObject.getString("name");
        this.ip = jsonObject.getString("ip");
        this.port = jsonObject.getInt("bPort");
        this.selected = jsonObject.getBoolean("selected");

        // Protocol is always derived from https here; a stored protocol value is ignored, and an
        // absent https key means plain http.
        if (jsonObject.has("https") && jsonObject.getBoolean("https") == true) {
            this.https = true;
            this.protocol = "https://";
        } else {
            this.https = false;
            this.protocol = "http://";
        }
    }

    @Override
    public String toString () {
        return this.name;
    }

    public JSONObject toJsonObject () {
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("name", name);
            json.put("ip", ip);
            // Port is written under bPort to match the key the JSON constructor reads.
            json.put("bPort", port);
            json.put("selected", selected);
            json.put("https", https);
            if(https)
                json.put("protocol", "https://");
            else
                json.put("protocol", "http://");


        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public boolean equals (Object o) {
        boolean equals = false;
        if(o != null && o instanceof Server){
            if(((Server) o).name != null){
                equals = ((Server) o).name.equals(this.name);
            }
        }
        return equals;
    }

    @Override
    public int hashCode () {
        if(name != null && ip != null)
            return name.hashCode() + ip.hashCode() + port;
        else return 0;
    }
}
