/*
 * The Quick Settings tile. While it is shown it follows the hub: its label comes from
 * Controls.tileLabel, its subtitle from Controls.tileState, and it is active exactly when
 * Controls.tileStops. A tap then stops sharing, or opens MainActivity with the SHARE action,
 * which presses the screen's button once.
 */
package com.telmevo.lensspark;

import android.app.PendingIntent;
import android.content.Intent;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import com.telmevo.lensspark.session.Controls;
import com.telmevo.lensspark.session.SessionMachine;

/** Share screen or Stop sharing from Quick Settings. */
public final class ShareTile extends TileService implements SessionHub.Listener {
  private final SessionHub hub = SessionHub.get();

  @Override
  public void onStartListening() {
    hub.addListener(this);
    changed();
  }

  @Override
  public void onStopListening() {
    hub.removeListener(this);
  }

  @Override
  public void changed() {
    SessionMachine.Phase phase = hub.phase();
    Tile tile = getQsTile();
    tile.setLabel(Controls.tileLabel(phase, hub.capturing()));
    tile.setSubtitle(Controls.tileState(phase));
    tile.setState(
        Controls.tileStops(phase, hub.capturing()) ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
    tile.updateTile();
  }

  @Override
  public void onClick() {
    if (Controls.tileStops(hub.phase(), hub.capturing())) {
      hub.stopSharing();
      return;
    }
    Intent share =
        new Intent(this, MainActivity.class)
            .setAction(MainActivity.ACTION_SHARE)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivityAndCollapse(PendingIntent.getActivity(this, 0, share, PendingIntent.FLAG_IMMUTABLE));
  }
}
