/*
 * Robolectric tests that run the app against a Go3Glasses instance registered on the Bluetooth
 * adapter and the ScreenFeed shadow, through which tests show screen images to the capture. Before
 * each test, freshSession resets the process-wide SessionHub's machine, service and listeners and
 * sets up a new MainActivity. share() is the usual path into SHARING: press Share, deliver the
 * service start, grant consent and deliver the second start. The tests cover sharing, stopping
 * from the tile, reconnecting after a drop, tile launch, connect problems, first pairing and
 * closing a GattChannel while it opens.
 */
package com.telmevo.lensspark;

import static com.telmevo.lensspark.Start.awaitTrue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.companion.CompanionDeviceManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.service.quicksettings.IQSService;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telmevo.lensspark.link.GattChannel;
import com.telmevo.lensspark.link.SendRate;
import com.telmevo.lensspark.session.SessionMachine;
import com.telmevo.lensspark.session.SessionMachine.Phase;
import com.telmevo.lensspark.stubs.Go3Glasses;
import com.telmevo.lensspark.stubs.ScreenFeed;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.AssociationInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Native graphics mode makes Bitmap drawing and PNG decoding real, so the pixels the glasses
 * received can be read back and checked.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ScreenFeed.class)
public class AppTest {
    /**
     * One address serves the glasses, the saved setting, the ACL broadcast and the pairing
     * association, so they all refer to the same device.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";
    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
    private final SessionHub hub = SessionHub.get();
    private Go3Glasses glasses;
    private MainActivity activity;

    @Before
    public void freshSession() {
        // The hub outlives each test's application, as it outlives activities and services.
        ReflectionHelpers.setField(hub, "machine", new SessionMachine(System::currentTimeMillis));
        // Dropping the previous test's service and listeners keeps that test's activity or tile
        // from receiving this test's changes.
        ReflectionHelpers.setField(hub, "service", null);
        ReflectionHelpers.setField(hub, "listeners", new ArrayList<>());
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS);
        glasses = new Go3Glasses(adapter, ADDRESS, new byte[] {1, 2, 3, 4});
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Presses Share screen, starts the service it asks for and grants the capture consent. */
    private ServiceController<LensSparkService> share() throws InterruptedException {
        // The click makes the activity start the service; that started intent is built into a
        // service controller and run as start id 1.
        activity.findViewById(R.id.share).performClick();
        ServiceController<LensSparkService> service =
                Robolectric.buildService(LensSparkService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        ShadowActivity screen = shadowOf(activity);
        // The consent request is not made by the time the click returns, so the test polls until
        // it appears.
        awaitTrue(() -> screen.peekNextStartedActivityForResult() != null);
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_OK, Start.consent());
        // The consent result makes the activity start the service again, and only that second
        // command brings the hub to SHARING.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertEquals(Phase.SHARING, hub.phase());
        return service;
    }

    /**
     * A 320x470 picture is much narrower than the 640x480 viewport, so once fitted it leaves black
     * columns at both sides, which the first test checks at x=5.
     */
    private static Bitmap screen(int color) {
        Bitmap picture = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        return picture;
    }

    /**
     * Counts commands with the given selector among all the glasses received; images() counts
     * selector 33, so a rise shows one more frame was shown.
     */
    private long commands(int selector) { return glasses.commands().stream().filter(c -> c == selector).count(); }

    private long images() { return commands(33); }

    private String text(int id) { return ((TextView) activity.findViewById(id)).getText().toString(); }

    @Test
    public void sharesTheScreenAtTheChosenQualityUntilTheTileStopsIt() throws Exception {
        ((SeekBar) activity.findViewById(R.id.quality)).setProgress(3);
        ((CheckBox) activity.findViewById(R.id.stats)).setChecked(true);
        ServiceController<LensSparkService> service = share();
        assertTrue("logged in", glasses.commands().contains(24));

        ScreenFeed.show(screen(0xff808080));
        // Frames keep arriving while the grey screen is processed, so the test waits until the
        // decoded centre pixel (320, 240) is exactly that grey.
        awaitTrue(() -> {
            Bitmap shown = BitmapFactory.decodeByteArray(glasses.lastImage(), 0, glasses.lastImage().length);
            return shown.getPixel(320, 240) == 0xff808080;
        });
        Bitmap shown = BitmapFactory.decodeByteArray(glasses.lastImage(), 0, glasses.lastImage().length);
        assertEquals(0xff000000, shown.getPixel(5, 240));
        boolean strip = false;
        // ScreenCapture draws the strip in white at size 20 on baseline 480 - 8 = 472, so its
        // glyphs fall in rows 452 to 479 scanned here.
        for (int x = 0; x < 640; x++) for (int y = 452; y < 480; y++) strip |= shown.getPixel(x, y) == 0xffffffff;
        assertTrue("stats strip", strip);
        assertEquals("Stop sharing", text(R.id.share));

        ShareTile tile = Robolectric.buildService(ShareTile.class).create().get();
        tile.onStartListening();
        // While sharing, Controls.tileStops is true, so the tile is active and its click stops
        // sharing instead of opening the screen.
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        long before = images();
        tile.onClick();
        // Stopping sends one more image, and the hub falls back to CONNECTED rather than
        // disconnecting.
        awaitTrue(() -> images() > before);
        assertEquals(Phase.CONNECTED, hub.phase());
        assertEquals("Share screen", tile.getQsTile().getLabel());
        assertEquals("Share screen", text(R.id.share));

        service.withIntent(new Intent(app, LensSparkService.class).setAction(LensSparkService.ACTION_DISCONNECT)).startCommand(0, 3);
        awaitTrue(() -> hub.phase() == Phase.DISCONNECTED);
        // Two images after the tile press: the one sent on stopping and the not-connected card
        // sent on disconnect.
        assertEquals("the not-connected card", before + 2, images());
    }

    @Test
    public void aDroppedLinkReconnectsAndSharingResumes() throws Exception {
        share();
        // The ACL broadcast names the shared glasses, which the app treats as a dropped link.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(ADDRESS)));
        // Selector 20 must be seen at least twice and SHARING reached again before the new screen
        // is shown.
        awaitTrue(() -> commands(20) >= 2 && hub.phase() == Phase.SHARING);
        long before = images();
        ScreenFeed.show(screen(0xffffffff));
        awaitTrue(() -> images() > before);
    }

    @Test
    public void theTileOpensTheScreenWhichConnects() throws Exception {
        ShareTile tile = Robolectric.buildService(ShareTile.class).create().get();
        PendingIntent[] started = new PendingIntent[1];
        // The proxy replaces the tile's system service so the PendingIntent that
        // startActivityAndCollapse passes (second argument of startActivity) is caught instead of
        // launched.
        ReflectionHelpers.setField(TileService.class, tile, "mService", Proxy.newProxyInstance(
                IQSService.class.getClassLoader(), new Class<?>[] {IQSService.class}, (proxy, method, args) -> {
                    if (method.getName().equals("startActivity")) started[0] = (PendingIntent) args[1];
                    return null;
                }));
        tile.onStartListening();
        assertEquals("Share screen", tile.getQsTile().getLabel());
        // With nothing shared yet, the tile is inactive and offers Share screen, so its click
        // opens MainActivity.
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        tile.onClick();

        Intent share = shadowOf(started[0]).getSavedIntent();
        // Launching the activity with the tile's SHARE intent presses its button once, which asks
        // the service to connect.
        Robolectric.buildActivity(MainActivity.class, share).setup();
        assertEquals(LensSparkService.ACTION_CONNECT, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void connectProblemsShowOnTheScreenAndSavedGlassesAreChosen() throws Exception {
        // The same ACTION_CONNECT intent is rerun after each change to the Bluetooth setup,
        // checking each problem message in turn.
        ServiceController<LensSparkService> service = Robolectric.buildService(LensSparkService.class,
                new Intent(app, LensSparkService.class).setAction(LensSparkService.ACTION_CONNECT)).create();
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertProblem(service, "Allow Bluetooth access for LensSpark, then tap Connect.");
        activity.findViewById(R.id.dismiss_problem).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.problem_row).getVisibility());

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(adapter).setEnabled(false);
        assertProblem(service, "Turn on Bluetooth, then tap Connect.");
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(new HashSet<>());
        assertProblem(service, "No paired GO3 found. Tap Share screen to find and pair your glasses.");

        new Go3Glasses(adapter, "00:11:22:33:44:66", null);
        // With two paired glasses and no saved choice, the connect cannot pick one; saving ADDRESS
        // then lets the rerun reach CONSENT.
        shadowOf(adapter).setBondedDevices(Set.of(adapter.getRemoteDevice(ADDRESS), adapter.getRemoteDevice("00:11:22:33:44:66")));
        assertProblem(service, "More than one GO3 is paired. Tap Share screen to choose one.");
        new Settings(app).setDeviceAddress(ADDRESS);
        service.startCommand(0, 5);
        awaitTrue(() -> hub.phase() == Phase.CONSENT);
        assertTrue(glasses.commands().contains(2));
    }

    private void assertProblem(ServiceController<LensSparkService> service, String problem) throws InterruptedException {
        // Start id 0 is reused for every rerun; the check waits for the hub's problem because the
        // connect does not finish inside startCommand.
        service.startCommand(0, 0);
        awaitTrue(() -> problem.equals(hub.problem()));
        assertEquals(Phase.DISCONNECTED, hub.phase());
        // The problem line shows the message after a " · " separator, and its row stays visible
        // until dismissed.
        assertTrue(text(R.id.problem).endsWith(" · " + problem));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.problem_row).getVisibility());
    }

    @Test
    public void firstPairingBondsTheChosenGlassesThenConnects() {
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(adapter).setBondedDevices(new HashSet<>());
        shadowOf(device).setBondState(BluetoothDevice.BOND_NONE);
        // setCreatedBond(true) lets the bond request start, so the outcome is decided by the
        // bond-state broadcast that follows.
        shadowOf(device).setCreatedBond(true);
        CompanionDeviceManager companion = activity.getSystemService(CompanionDeviceManager.class);

        // The first round ends the bond in BOND_NONE, a failed pairing; the second ends in
        // BOND_BONDED, which saves the address and starts a connect.
        for (int bonded : new int[] {BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_BONDED}) {
            activity.findViewById(R.id.share).performClick();
            shadowOf(companion).getLastAssociationCallback()
                    .onAssociationCreated(AssociationInfoBuilder.newBuilder().setId(1).setDeviceMacAddress(ADDRESS).build());
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                    .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING)
                    .putExtra(BluetoothDevice.EXTRA_BOND_STATE, bonded));
            // Idling the main looper lets the bond-state receiver run before the next round or the
            // assertions.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Pairing didn't finish. Tap Share screen to try again.", hub.problem());
        assertEquals(ADDRESS, new Settings(app).deviceAddress());
        assertEquals(LensSparkService.ACTION_CONNECT, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void closingWhileTheGattConnectionOpensStillClosesIt() throws Exception {
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:77");
        GattChannel channel = new GattChannel(app, device, new SendRate());
        BluetoothGatt[] opened = new BluetoothGatt[1];
        Thread cancel = new Thread(channel::close);
        // The interceptor runs while the connection is being opened, so close runs on another
        // thread during open; join waits at most 500 ms.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            opened[0] = gatt;
            cancel.start();
            try { cancel.join(500); } catch (InterruptedException e) { throw new AssertionError(e); }
        });
        IOException cancelled = assertThrows(IOException.class, () -> channel.open(packet -> {}, () -> {}));
        assertEquals("Cancelled", cancelled.getMessage());
        cancel.join();
        // Though close came before open returned, the connection opened in the meantime must still
        // end up closed.
        assertTrue(shadowOf(opened[0]).isClosed());
    }
}
