package com.lorvedex.metricscollector.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;

import com.lorvedex.metricscollector.R;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;

/**
 * Keeps a fixed default server and one enterprise server; only the enterprise server is persisted,
 * as a one-element JSON array under the gbServers preference.
 */
public class ServerManager {

    private boolean searching;
    private Context ctx = null;
    private Server lorveDexServer = null;
    private Server enterpriseServer = null;

    public ServerManager (Context ctx) {
        this.ctx = ctx;
        searching = false;

        lorveDexServer = new Server();
        lorveDexServer.name = "web.metrics-service.example";
        lorveDexServer.ip = "production.node.metrics-service.example";
        lorveDexServer.port = 443;
        lorveDexServer.selected = true;
        lorveDexServer.https = true;
        lorveDexServer.protocol = "https://";

        // Prefers the stored server flagged selected, otherwise any one of them; HashSet iteration
        // order is unspecified, so with several unflagged servers the pick is arbitrary. With
        // nothing stored, enterpriseServer stays null and editServer falls through to
        // manualAddServer.
        Set<Server> servers = loadServers();
        Server selectedServer = null;
        if(!servers.isEmpty()) {
            selectedServer = getSelectedServer(servers);
            if (selectedServer == null) {
                selectedServer = getFirstServer(servers);
            }
        }
        if(selectedServer != null) {
            enterpriseServer = selectedServer;
        }
    }

    /**
     * The second argument is not used; callers that have nothing to pass give null.
     */
    public ServerManager (Context ctx, Object unused) {
        this(ctx);
    }

    /**
     * Returns an empty set when nothing is stored. Any parse failure stops the loop, so servers
     * already read are kept and later entries are dropped.
     */
    private Set<Server> loadServers () {
        String serversData = PreferenceManager.getDefaultSharedPreferences(ctx).getString("gbServers", null);
        Set<Server> servers = new HashSet<Server>();
        if (serversData != null) {
            try {
                JSONArray json = new JSONArray(serversData);
                for (int i=0; i<json.length(); ++i) {
                    servers.add(new Server(json.getJSONObject(i)));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.i("SERVERMAN", "loaded servers");
        return servers;
    }

    /**
     * Overwrites the whole stored list with only the current enterprise server, which must be
     * non-null here.
     */
    private void saveServer () {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        JSONArray array = new JSONArray();
        array.put(enterpriseServer.toJsonObject());
        editor.putString("gbServers", array.toString());
        editor.apply();
        Log.i("SERVERMAN", "saved servers");
    }

    private void setEnterpriseServer(Server EnterpriseServer) {
        this.enterpriseServer = EnterpriseServer;
        saveServer();
    }

    public void editServer() {
        if (enterpriseServer != null) {

            AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
            LayoutInflater inflater = ((Activity)ctx).getLayoutInflater();
            // Which object is edited depends on the gb_enterprise_login preference: with it off,
            // the default server is the one filled in, changed and then saved as the enterprise
            // server.
            final Server selectedServer = getSelectedServer();

            final View dialogView = inflater.inflate(R.layout.dialog_add_server, null);
            final EditText serverNameField = (EditText) dialogView.findViewById(R.id.serverName);
            final EditText ipAddressField = (EditText) dialogView.findViewById(R.id.ipAddress);
            final EditText portField = (EditText) dialogView.findViewById(R.id.bPort);
            final RadioButton httpsBtn = (RadioButton) dialogView.findViewById(R.id.httpsButton);
            final RadioButton httpBtn = (RadioButton) dialogView.findViewById(R.id.httpButton);

            serverNameField.setText(selectedServer.name);
            ipAddressField.setText(selectedServer.ip);
            portField.setText(Integer.toString(selectedServer.port));

            if (selectedServer.https) {
                httpsBtn.setChecked(true);
            } else {
                httpBtn.setChecked(true);
            }

            alert.setView(dialogView)
                    .setPositiveButton(ctx.getResources().getText(R.string.save_server_settings), new DialogInterface.OnClickListener() {
                        public void onClick (DialogInterface dialog, int which) {
                            // Values are read from the dialog at click time, so they hold whatever
                            // the user typed, not the prefilled values.
                            String serverName = ((EditText) ((Dialog) dialog).findViewById(R.id.serverName)).getText().toString();
                            String ipAddress = ((EditText) ((Dialog) dialog).findViewById(R.id.ipAddress)).getText().toString();
                            String portString = ((EditText) ((Dialog) dialog).findViewById(R.id.bPort)).getText().toString();
                            Boolean https = ((RadioButton) ((Dialog) dialog).findViewById(R.id.httpsButton)).isChecked();

                            selectedServer.name = serverName;
                            selectedServer.ip = ipAddress;
                            selectedServer.selected = true;

                            // An unparsable port leaves the previous port unchanged.
                            try {
                                selectedServer.port = Integer.parseInt(portString);
                            } catch (Exception e) {
                            }

                            selectedServer.https = https;
                            if (https) {
                                selectedServer.protocol = "https://";
                            } else {
                                selectedServer.protocol = "http://";
                            }

                            if (https) {
                                selectedServer.protocol = "https://";
                            } else {
                                selectedServer.protocol = "http://";
                            }

                            selectedServer.selected = true;
                            setEnterpriseServer(selectedServer);

                        }
                    })
                    .setNegativeButton(ctx.getResources().getText(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick (DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog dialog = alert.create();
            dialog.show();

        } else {
            manualAddServer();
        }
    }

    public void manualAddServer() {

        AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
        LayoutInflater inflater = ((Activity)ctx).getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_add_server, null);

        alert
        .setView(dialogView)
        .setPositiveButton(ctx.getResources().getText(R.string.save_server_settings), new DialogInterface.OnClickListener() {
            public void onClick (DialogInterface dialog, int which) {
                String serverName = ((EditText)((Dialog)dialog).findViewById(R.id.serverName)).getText().toString();
                // Only the manual add path strips all whitespace from the address and lowercases
                // it; the edit path stores it as typed.
                String ipAddress = ((EditText)((Dialog)dialog).findViewById(R.id.ipAddress)).getText().toString().replaceAll("\\s", "").toLowerCase();
                String portString = ((EditText)((Dialog)dialog).findViewById(R.id.bPort)).getText().toString();
                Boolean https = ((RadioButton)((Dialog)dialog).findViewById(R.id.httpsButton)).isChecked();
                Server server = new Server();
                server.name = serverName;
                server.ip = ipAddress;
                server.selected = false;
                // 443 is the fallback kept when the port text does not parse.
                server.port = 443;
                server.https = true;

                try {
                    server.port =  Integer.parseInt(portString);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                server.https = https;
                if (https) {
                    server.protocol = "https://";
                } else {
                    server.protocol = "http://";
                }

                server.selected = true;
                // Saving replaces any previously stored server with this one.
                setEnterpriseServer(server);
            }
        })
        .setNegativeButton(ctx.getResources().getText(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick (DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = alert.create();
        dialog.show();
    }

    private Server getSelectedServer (Set<Server> servers) {
        for (Server server: servers) {
            if (server.selected) {
                return server;
            }
        }
        return null;
    }

    private Server getFirstServer (Set<Server> servers) {
        Iterator<Server> it = servers.iterator();
        if(it.hasNext()){
            return it.next();
        }
        else return null;
    }

    /**
     * Returns enterpriseServer only when the gb_enterprise_login preference is true, and that may
     * still be null if none was loaded or added.
     */
    public Server getSelectedServer() {
        Context context = ctx;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPref.getBoolean("gb_enterprise_login", false)) {
            return enterpriseServer;
        } else {
            return lorveDexServer;
        }
    }
}
