package net.galnerex.plugin;

import net.galnerex.plugin.response.Poll;
import net.galnerex.plugin.tasks.AutoUpdateTask;
import net.galnerex.plugin.util.Date;

import org.bukkit.Bukkit;

public class Updater {

	/**
	 * Galnerex plugin instance
	 */
	private Galnerex plugin;

	/**
	 * Version
	 */
	public String version = "";

	/**
	 * Version ID for version comparing
	 */
	public int versionId = 0;

	/**
	 * Version URL for downloading
	 */
	public String versionUrl = "";

	/**
	 * Flag denoting if an update is available or not
	 */
	private boolean availableUpdate = false;

	/**
	 * Flag denoting if the last check failed to reach the API
	 */
	public boolean checkFailed = false;

	/**
	 * Last update check unix timestamp
	 */
	private int lastCheck = -1;

	/**
	 * API response variable
	 */
	private Poll response = new Poll();

	/**
	 * Auto update task
	 */
	private AutoUpdateTask autoupdate;

	/**
	 * Flag for knowing if a restart is required or not
	 */
	public boolean restartRequired = false;

	/**
	 * Constructor
	 *
	 * @param plugin the plugin instance
	 */
	public Updater(Galnerex plugin) {
		// The auto update task is built once here and reused by every check that schedules it.
		this.plugin = plugin;
		this.autoupdate = new AutoUpdateTask(plugin);
	}

	/**
	 * Gets the last time the plugin checked for updates
	 *
	 * @return the last check unix timestamp
	 */
	public int getLastCheck() {
		return this.lastCheck;
	}

	/**
	 * Returns the response from the last validation request
	 *
	 * @return a Poll instance with the API responses
	 */
	public Poll getResponse() {
		return this.response;
	}

	/**
	 * Updater task to fetch update and info
	 *
	 * @return boolean denoting whether or not the server successfully connected to the api
	 */
	public boolean check() {
		// Set the last check unix time
		this.lastCheck = Date.getUnixTimestamp();

		// Reset properties
		this.version = "";
		// Fields are cleared before the request, so a failed request leaves version empty,
		// versionId 0 and no update flagged instead of stale values. lastCheck still records the
		// attempt.
		this.versionId = 0;
    	this.versionUrl = "";
		this.availableUpdate = false;
		this.checkFailed = false;

    	// Fetch the response
    	try {
    		// If this throws, response keeps the previous Poll, and Galnerex.validated and
    		// publicKey keep their earlier values.
    		this.response = this.plugin.validateServer(Galnerex.privateKey);

    		// Set our variables
    		Galnerex.validated = this.response.success;
			this.version = this.response.version;
			this.versionId = this.response.versionId;
	    	this.versionUrl = this.response.versionUrl;
			// An update is flagged only when the reported versionId is strictly greater than
			// VERSION_ID. An equal id counts as current.
			this.availableUpdate = (this.response.versionId > Galnerex.VERSION_ID);

			// Check if autoupdate is enabled
    		if(this.availableUpdate && this.plugin.getConfig().getBoolean("autoUpdate")) {
	    		// The download runs off the main thread and only when an update is flagged and the
	    		// "autoUpdate" config option is true.
	    		Bukkit.getScheduler().runTaskAsynchronously(this.plugin, this.autoupdate);
    		}

    		// Update the public key
    		Galnerex.publicKey = this.response.publicKey;

			return this.response.success;
    	} catch(APIException ex) {
    		System.out.println("[Galnerex] Failed to validate the server.. " + ex.getMessage());
    		this.checkFailed = true;
    		return false;
    	}
	}

	/**
	 * Callback based updating which sends
	 * the results to a callback instead
	 * of being returned
	 *
	 * @param callback the output function
	 */
	public void check(final Runnable callback) {
		Bukkit.getScheduler().runTaskAsynchronously(this.plugin, new Runnable() {
			@Override
			public void run() {
				// check() finishes before the callback, so the callback reads fresh fields. The
				// callback runs on this async thread, not the main thread.
				Updater.this.check();
				callback.run();
			}
		});
	}

	/**
	 * Checks if an update is available
	 * @return a boolean, as simple as that :)
	 */
	public boolean updateAvailable() {
		return this.availableUpdate;
	}
}
