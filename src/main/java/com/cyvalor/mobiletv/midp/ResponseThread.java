package com.cyvalor.mobiletv.midp;

/*
 * Handles a single response: loads or requests an icon set, or passes the
 * received data on to its target.
 */
public final class ResponseThread extends Thread {

	protected Object target = null;

	protected byte[] data = null;

	protected String contentType = null;

	protected long iconVersion = 0L;

	protected String url = null;

	/**
	 * A response without a target is dropped.
	 */
	public final void run() {
		if (target == null)
			return;

		try {

			// If an iconset version is given, use the stored copy when it has
			// the same version; otherwise request the icon file.
			if (iconVersion != 0L) {

				// the version id is stored as an 8-byte value in the beginning
				// of the "icon file":

				String recName = "I_" + ((IconSet) target).providerId;
				// Record 1 holds the icon set version and record 2 the icon data, both stored
				// under "I_" plus the provider id.
				byte[] localVer = RequestProcessor.saveRecord(recName, null, 1);
				long storedVersion = 0L;
				int counter = 0;

				if (localVer != null) {
					// Reads 8 bytes big-endian, e.g. a record ending in bytes 01 02 after six zero
					// bytes gives 258.
					for (int i = 0; i < 8; i++) {
						storedVersion <<= 8;
						storedVersion += ((localVer[counter++]) & 0x000000FF);
					}
				}

				// check if needs to re-download
				byte[] iconData = null;

				// A missing record leaves the version at 0, which never matches a non-zero
				// iconVersion, so the icons are downloaded again.
				if (storedVersion == iconVersion) {
					// load icondata array
					iconData = RequestProcessor.saveRecord(recName, null, 2);

					if (iconData != null) {
						((IconSet) target).storeIcons(iconData);
					}
				}

				// if we need to download the iconData
				if (iconData == null && MobiiliTV.contentStore != null) {
					String[] args = { "1", "1" };
					MobiiliTV.requestContent("func=GetIconsFile&provider_id=" + ((IconSet) target).providerId, target,
							Localizer.formatString("STATUS_REQUESTINGICONFILE", args), false, false);
					((IconSet) target).cacheEnabled = true;
				}

				// In the version-check path the response data itself is never processed.
				return;
			}

			// populate target structure based on context
			if (contentType == null || contentType.startsWith("text/")) {
				if (target instanceof MobiiliTV) {
					MobiiliTV.handleSettingsData(data, false, url, contentType);
				} else if (target instanceof RequestProcessor) {
					((RequestProcessor) target).processResponse(data, url, contentType);
				} else {
					MobiiliTV.contentStore.processResponse(data, url, contentType);
				}
			} else if (contentType.startsWith("application/octet-stream")) {
				if (target instanceof PlayerCanvas) {
					// nothing to do
				} else if (target instanceof IconSet) {
					((IconSet) target).storeIcons(data);
				} else if (target instanceof MobiiliTV) {
					MobiiliTV.handleSettingsData(data, true, url, null);
				}
			} else {
				MobiiliTV.showConnectionError();
			}
		} catch (Exception e) {
			MobiiliTV.showConnectionError();
			e.printStackTrace();
		}
	}

}
