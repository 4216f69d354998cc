package dssl.client.restful;

import org.json.JSONObject;

/**
 * A video server's health as its /health reply gives it, under the names of these fields. For
 * disks, database, network and scripts a negative value means unknown, 0 failing and a positive
 * one fine; other negative values mean unknown too.
 */
public class Health {
    public int cpu = -1;
    public int disks = -1;
    public int database = -1;
    public int network = -1;
    public int scripts = -1;
    public int cameras_online = -1;
    public int cameras_enabled = -1;
    /** Seconds. */
    public long uptime = -1;
    public double disks_stat_main_days = -1;
    public double disks_stat_priv_days = -1;
    public double disks_stat_subs_days = -1;
    /** The server refused to tell the health to this user. */
    public boolean access_denied = false;

    private Health() { }

    public Health(JSONObject data) {
        cpu = data.optInt("cpu", cpu);
        disks = data.optInt("disks", disks);
        database = data.optInt("database", database);
        network = data.optInt("network", network);
        scripts = data.optInt("scripts", scripts);
        cameras_online = data.optInt("cameras_online", cameras_online);
        cameras_enabled = data.optInt("cameras_enabled", cameras_enabled);
        uptime = data.optLong("uptime", uptime);
        disks_stat_main_days = data.optDouble("disks_stat_main_days", disks_stat_main_days);
        disks_stat_priv_days = data.optDouble("disks_stat_priv_days", disks_stat_priv_days);
        disks_stat_subs_days = data.optDouble("disks_stat_subs_days", disks_stat_subs_days);
    }

    /** A health with every value unknown. */
    public static Health createUnknownHealth() {
        return new Health();
    }
}
