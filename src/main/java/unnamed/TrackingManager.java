package unnamed;

/**
 * Background thread that polls the active GPS receiver, moves the device marker and map, and
 * uploads positions.
 */
public class TrackingManager extends Thread implements TrackingEndpoints
{
    private boolean stopRequested;
    private GpsMenu model;
    private MapApp controller;
    public BaseForm[] layers;
    private int tick;
    private GeoPoint lastPosition;
    private int lastSequence;
    private int speed;
    private int heading;
    private int altitude;
    private boolean firstUpdate;
    public boolean forceUpload;

    public TrackingManager(GpsMenu model, MapApp controller)
    {
        this.controller = controller;
        this.model = model;
        this.stopRequested = false;
        lastSequence = 0;
        firstUpdate  = true;
        layers = new BaseForm[1];
        layers[0] = new BaseForm(2, Localization.
            getMessage(175), 3);
        // The thread starts inside the constructor, so every field run() reads must be assigned
        // above this line.
        start();
    }

    public GeoPoint getPosition()
    {
        return layers[0].point;
    }

    public void run()
    {
        tick = 0;
        int lastIndex = -1;
        while (!stopRequested) {
            int index = model.getActiveIndex();
            GeoPoint position = null;
            if (index >= 0) {
                try {
                    GpsReceiver receiver = model.receivers[index];
                    position = receiver.getPosition();
                    if (position != null) {
                        handleUpdate(position, receiver, false);
                    }
                } catch (Exception e) {
                    Log.logDebug("Exception updating " +
                        "position, normal at application startup");
                }
            }
            // Repaint while a receiver is active, or once when the active index changes, such as
            // to -1. Outside debug mode the tick test limits this to every gpsInterval seconds.
            if ((index >= 0 || index != lastIndex) &&
                (Settings.gpsMoveMarker || Settings.gpsCenterMap) && (
                 Settings.debugEnabled ||
                 tick % (5 * Settings.gpsInterval) == 0))
            {
                controller.repaintMap();
            }
            lastIndex = index;
            // requestStop() notifies this monitor, ending the wait early.
            synchronized (this) {
                try {
                    wait(Settings.debugEnabled ? 200 : 1000);
                } catch (InterruptedException ignore) {}
            }
            ++tick;
            // Outside debug mode a pass lasts 1 s and tick rounds up to the next multiple of 5 (0
            // -> 5, 5 -> 10), so tick advances about 5 per second in both modes.
            if (!Settings.debugEnabled) {
                tick += 4;
                tick -= tick % 5;
            }
        }
    }

    public void handleUpdate(GeoPoint position, GpsReceiver receiver,
        boolean moveMap)
    {
        boolean fixValid = receiver.isFixValid();
        if (firstUpdate) {
            if (Settings.keepOnPosition) {
                // Always move map on first position if keepOnPosition
                moveMap = true;
            }
            if (Settings.trackingEnabled) {
                // Always upload first position if trackingEnabled
                forceUpload = true;
            }
            firstUpdate = false;
        }
        Rect rect = controller.mapView.view;
        // Before the map view has a rect, the waypoints' start point supplies zoom and layer
        // through its screenPos.
        if (rect == null) {
            rect = Settings.waypoints.getStartPoint().screenPos;
        }
        if (moveMap) {
            controller.mapView.moveTo(position, rect.zoom, rect.layer,
                true, false);
        }
        if ((Settings.gpsMoveMarker || Settings.gpsCenterMap) && (
             Settings.debugEnabled ||
             tick % (5 * Settings.gpsInterval) == 0))
        {
            // The map is recentred only when followMode is not 1, the receiver has a valid fix, and
            // more than timeoutSeconds have passed since Settings.lastUpdateTime.
            if (Settings.gpsCenterMap &&
                controller.mapView.followMode != 1 &&
                fixValid && (System.currentTimeMillis() -
                          Settings.lastUpdateTime) >
                          (Settings.timeoutSeconds * 1000))
            {
                controller.mapView.moveTo(position, rect.zoom, rect.layer,
                    true, false);
            }
            if (Settings.gpsMoveMarker) {
                layers[0].point = position;
                layers[0].screenPos = null;
                controller.rebuildOverlays(true, false);
            }
        }
        // With about 5 ticks per second, this uploads every refreshSeconds, or at once when
        // forceUpload is set.
        if (Settings.trackingEnabled && (tick % (5 * Settings.refreshSeconds) == 0 || forceUpload)) {
            forceUpload = false;
            int newSequence = receiver.getFixCount();
            // Only a higher receiver count triggers an upload. While trackingSessionId is null,
            // lastSequence stays put, a login is requested with this as endpoint, and the same fix
            // is tried again later.
            if (newSequence > lastSequence) {
                lastPosition = position;
                if (Settings.trackingSessionId != null) {
                    lastSequence = newSequence;
                }
                // speed and heading are taken only when hasDetails() is true; otherwise both are 0
                // and left out of the URL.
                if (receiver.hasDetails()) {
                    speed = receiver.getSpeed();
                    heading = receiver.getCourse();
                } else {
                    speed = 0;
                    heading = 0;
                }
                altitude = receiver.getAltitude();
                if (Settings.trackingSessionId == null) {
                    Settings.requestLogin(this);
                    return;
                } else {
                    Settings.mapLoader.enqueueUrl(buildUploadUrl());
                }
            }
        }
    }

    /**
     * After the tracking login changed, the next upload sends the current fix even if it went out
     * under the old login. A newly activated receiver counts its fixes from 0, so its first fix is
     * uploaded too.
     */
    public void restart()
    {
        lastSequence = 0;
    }

    public synchronized void requestStop()
    {
        // Called under the monitor so notify() can wake run() from its wait.
        stopRequested = true;
        notify();
    }

    public String buildUploadUrl()
    {
        StringBuffer url = new StringBuffer(
            "http://www.gmap-track.com/api?v=1.05");
        url.append("&out=xml&m=location.set&sid=");
        // Settings.trackingSessionId is sent as sid.
        url.append(Settings.trackingSessionId);
        url.append("&lon=");
        url.append(StringUtil.formatNumber(lastPosition.lon, 6));
        url.append("&lat=");
        url.append(StringUtil.formatNumber(lastPosition.lat, 6));
        if (speed > 0) {
            url.append("&spd=");
            // Integer division rounds to the nearest 100 units: 1249 -> 12, 1250 -> 13.
            url.append(StringUtil.formatNumber((speed + 50) / 100, 1));
        }
        if (heading > 0) {
            url.append("&hd=");
            // Rounds to the nearest 1000 and wraps 360000 to 0: 359600 -> 0, 90400 -> 90.
            url.append(((heading + 500) % 360000) / 1000);
        }
        // -1000000000 marks a missing altitude; the parameter is then left out.
        if (altitude != -1000000000) {
            url.append("&alt=");
            url.append(StringUtil.formatNumber((altitude + 50) / 100, 1));
        }
        return url.toString();
    }

    public void handleResponse(byte[] data)
    {
        try {
            String xml = StringUtil.bytesToString(data);
            String gmaptrack = StringUtil.getElement(xml,
                "gmaptrack", false, false);
            // A server-side error clears the login state; a reply that fails to parse is reported
            // as an upload error instead.
            if (gmaptrack.indexOf("isError=\"yes\"") >= 0) {
                Log.logError("Error reporting position to server: " +
                    StringUtil.getElement(gmaptrack, "text", false, false));
                Settings.clearLoginState();
            }
        } catch (Exception e) {
            Log.logException(e, false,
                "Error processing position upload response");
            reportUploadError();
        }
    }

    public void reportUploadError()
    {
        Log.logError("Error uploading data to server (server unreachable?)");
    }
}
