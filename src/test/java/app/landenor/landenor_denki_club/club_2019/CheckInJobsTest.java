/*
 * Drives the job detail page and the recommended-jobs map with Google Maps and the location client
 * replaced by Robolectric shadows. The shadows queue each getMapAsync callback in pendingMaps
 * instead of running it, and the tests answer them with GoogleMap objects built on dynamic
 * proxies. SuppliedMap's proxy reports a fixed camera position, keeps the listeners and markers
 * the screen registers, and answers every other call through plain(). setUp runs before any
 * screen: it starts AppHost, clears pendingMaps, installs proxy delegates into CameraUpdateFactory
 * and BitmapDescriptorFactory, grants fine location and logs account 1 in. Each test then opens a
 * screen, waits for the expected number of callbacks, feeds them maps and fires camera-idle or a
 * marker click.
 */
package app.landenor.landenor_denki_club.club_2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzt;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import app.landenor.landenor_denki_club.AppConfig;
import app.landenor.landenor_denki_club.AppHost;
import app.landenor.landenor_denki_club.R;
import app.landenor.libs.UserSession;

/**
 * J2: check-in from the job's info page, and M4's map of recommended jobs. Google Maps and the
 * device location are hosts: the test supplies the maps (the job's preview and the technician's
 * map, whose centre is where the technician stands) and the last known location.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CheckInJobsTest.MapHost.class, CheckInJobsTest.MapViewHost.class, CheckInJobsTest.LocationHost.class},
        instrumentedPackages = {"com.google.android.gms.maps", "com.google.android.gms.location"})
public class CheckInJobsTest {

    /** The maps the screens ask for, in order. */
    static final List<OnMapReadyCallback> pendingMaps = new ArrayList<>();

    // A map is ready only when a test calls onMapReady itself.
    @Implements(SupportMapFragment.class)
    public static class MapHost {
        @Implementation
        public void getMapAsync(OnMapReadyCallback callback) {
            pendingMaps.add(callback);
        }
    }

    // The same capture for MapView; it extends ShadowViewGroup to match MapView being a view
    // group.
    @Implements(MapView.class)
    public static class MapViewHost extends org.robolectric.shadows.ShadowViewGroup {
        @Implementation
        public void getMapAsync(OnMapReadyCallback callback) {
            pendingMaps.add(callback);
        }
    }

    /** The device's last known location (a host), as the location service reports it. */
    @Implements(FusedLocationProviderClient.class)
    public static class LocationHost {
        /**
         * Static and not reset in setUp, so it persists between tests; when it is null the task
         * completes with a null location.
         */
        static Location location;

        @Implementation
        public Task<Location> getLastLocation() {
            return Tasks.forResult(location);
        }
    }

    /** A value that does nothing: false, 0, or a shape (circle...) that ignores every call. */
    private static Object plain(Class<?> type) {
        // Interfaces get a proxy whose every method answers plain() of its return type, so an
        // interface-typed result can itself be called without a null.
        if (type.isInterface()) {
            return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> plain(method.getReturnType()));
        }
        // Every other type gets false for boolean, 0 for int and float, and null for all the rest,
        // void included.
        return type == boolean.class ? (Object) false : type == int.class ? (Object) 0 : type == float.class ? (Object) 0f : null;
    }

    /** A marker the map keeps: its tag is what the screen set. */
    private static zzt marker() {
        // A one-element array lets the lambda both store and read the tag.
        Object[] tag = new Object[1];
        return (zzt) Proxy.newProxyInstance(zzt.class.getClassLoader(), new Class<?>[]{zzt.class}, (proxy, method, args) -> {
            // A single-argument call carrying a wrapped String is taken as setting the tag; a
            // no-argument call returning IObjectWrapper returns it, or null until it is set.
            if (args != null && args.length == 1 && args[0] instanceof IObjectWrapper
                    && ObjectWrapper.unwrap((IObjectWrapper) args[0]) instanceof String) {
                tag[0] = args[0];
            } else if ((args == null || args.length == 0) && method.getReturnType() == IObjectWrapper.class) {
                return tag[0];
            } else if (method.getName().equals("hashCodeRemote") || method.getReturnType() == int.class) {
                return System.identityHashCode(proxy);
            } else if (method.getReturnType() == boolean.class) {
                return args != null && args.length == 1 && args[0] == proxy;
            }
            // All other calls, void ones included, return null.
            return null;
        });
    }

    /** A map whose camera stands at the given place; it keeps the camera-idle listener. */
    private static final class SuppliedMap {
        /**
         * Filled when the screen registers its camera-idle listener; cameraIdle() needs it, so
         * onMapReady must have run first.
         */
        Object idleListener;
        /**
         * Kept so a test can fire the info-window click by reflection.
         */
        Object infoWindowListener;
        /**
         * Each addMarker call appends a fresh proxy and returns it, so list order is the order the
         * screen added markers.
         */
        final List<zzt> markers = new ArrayList<>();
        final GoogleMap map;

        SuppliedMap(double latitude, double longitude) {
            map = new GoogleMap((IGoogleMapDelegate) Proxy.newProxyInstance(IGoogleMapDelegate.class.getClassLoader(),
                    new Class<?>[]{IGoogleMapDelegate.class}, (proxy, method, args) -> {
                        switch (method.getName()) {
                            case "getCameraPosition":
                                // The camera always reports the constructor's point at zoom 16
                                // with no tilt or bearing; this point is where the technician
                                // stands.
                                return new CameraPosition(new LatLng(latitude, longitude), 16, 0, 0);
                            case "setOnCameraIdleListener":
                                idleListener = args[0];
                                return null;
                            case "setOnInfoWindowClickListener":
                                infoWindowListener = args[0];
                                return null;
                            case "addMarker":
                                markers.add(marker());
                                return markers.get(markers.size() - 1);
                            default:
                                return plain(method.getReturnType());
                        }
                    }));
        }

        void cameraIdle() throws Exception {
            // The stored listener is whatever object the delegate received, so its onCameraIdle
            // method is found by name and invoked.
            idleListener.getClass().getMethod("onCameraIdle").invoke(idleListener);
        }
    }

    // Methods returning IObjectWrapper answer a wrap of a fresh Object; all others return null.
    private static <T> T factory(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> method.getReturnType() == com.google.android.gms.dynamic.IObjectWrapper.class
                        ? ObjectWrapper.wrap(new Object()) : null));
    }

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        AppConfig.session = new UserSession();
        pendingMaps.clear();
        CameraUpdateFactory.zza(factory(ICameraUpdateFactoryDelegate.class));
        BitmapDescriptorFactory.zza(factory(com.google.android.gms.internal.maps.zze.class));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Every test here acts as account 1, logged in through the launcher.
        MainTabJobsTest.logIn("1");
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    /** Job 1003 (accepted) opened from the upcoming list, its maps supplied; the technician stands at the given place. */
    private static SuppliedMap openWithMaps(double latitude, double longitude) throws Exception {
        // Job 1003 opens with JOB_TYPE 3; the page asks for two maps, so both callbacks must be
        // queued before they are answered.
        JobDetailJobsTest.openDetail("1003", "3");
        AppHost.waitFor(() -> pendingMaps.size() == 2);
        SuppliedMap here = new SuppliedMap(latitude, longitude);
        for (OnMapReadyCallback callback : new ArrayList<>(pendingMaps)) {
            // A callback whose class name contains MapLoadTask gets a separate map at a fixed
            // point; every other callback gets the map at the given place.
            callback.onMapReady(callback.getClass().getName().contains("MapLoadTask") ? new SuppliedMap(13.7320, 100.5700).map : here.map);
        }
        // Fired after both maps are delivered, so the idle listener has already been registered.
        here.cameraIdle();
        return here;
    }

    private static String checkInText() {
        // Reads the static secondaryButtonText field of JobRecInfo_Dialog2, not a view found on a
        // dialog instance.
        return JobRecInfo_Dialog2.secondaryButtonText.getText().toString();
    }

    @Test
    public void checkInAtTheCustomerStartsTheWork() throws Exception {
        openWithMaps(13.7321, 100.5701);
        TextView checkIn = JobRecInfo_Dialog2.secondaryButtonText;
        assertEquals(View.VISIBLE, checkIn.getVisibility());
        assertEquals(checkIn.getContext().getString(R.string.home_tab_dialog_check_in), checkInText());
        checkIn.performClick();
        // Waits until the server's record reaches status 8, the started-work state named in the
        // test.
        AppHost.waitFor(() -> "8".equals(JobDetailJobsTest.job("1003").get("status_code").getAsString()));

        // Checked in today: the button is gone when the job is opened again.
        pendingMaps.clear();
        openWithMaps(13.7321, 100.5701);
        assertEquals(View.GONE, JobRecInfo_Dialog2.secondaryButtonText.getVisibility());
    }

    @Test
    public void checkInRulesByDistanceAndServer() throws Exception {
        // Two kilometres away: offered greyed out, nothing to tap.
        openWithMaps(13.7500, 100.5700);
        // Too far away, the label switches to the check_in2 string instead of the button being
        // hidden.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.home_tab_dialog_check_in2), checkInText());

        // Standing at the customer: offered.
        pendingMaps.clear();
        openWithMaps(13.7321, 100.5701);
        assertEquals(View.VISIBLE, JobRecInfo_Dialog2.secondaryButtonText.getVisibility());

        // The job was cancelled meanwhile: the server refuses and the technician is told.
        JobDetailJobsTest.job("1003").addProperty("status_code", "5");
        // The server's copy is changed after the page has loaded, so only the check-in request
        // meets the cancellation.
        JobRecInfo_Dialog2.secondaryButtonText.performClick();
        // An alert with a custom title view is taken as the refusal; afterwards no check_ins entry
        // may exist on the job.
        AppHost.waitFor(() -> {
            android.app.AlertDialog alert = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
            return alert != null && alert.isShowing() && shadowOf(alert).getCustomTitleView() != null;
        });
        assertTrue(JobDetailJobsTest.job("1003").get("check_ins") == null);
    }

    @Test
    public void recommendedJobsMapPinOpensTheJob() throws Exception {
        // Nulled before the grid starts and refilled before the map screen is built, so the map
        // reads the list this test loads.
        AppConfig.session.recommendJobs = null;
        // The last known location matches the camera point of the map supplied below.
        LocationHost.location = new Location("gps");
        LocationHost.location.setLatitude(13.7308);
        LocationHost.location.setLongitude(100.5690);
        Intent seeAll = new Intent(RuntimeEnvironment.getApplication(), Tab_JobList_Recommend_SeeAll.class);
        Tab_JobList_Recommend_SeeAll grid = Robolectric.buildActivity(Tab_JobList_Recommend_SeeAll.class, seeAll).setup().get();
        // Only records the map intent; the map activity is built from it later with
        // getNextStartedActivity.
        grid.findViewById(R.id.imgBtnMap).performClick();
        // The grid's list as the home screen left it.
        AppConfig.session.recommendJobs = new ArrayList<>();
        // Loads through the app's own client and waits for two jobs, so the map should get exactly
        // two pins.
        new ApiClient().loadScheduledJobs(new ApiClient.ScheduledJobsCallback() {
            @Override
            public void onSuccess(List<UserSession.JobInfo> jobs) {
                AppConfig.session.recommendJobs.addAll(jobs);
            }

            @Override
            public void onFailure(String error) {
            }
        });
        AppHost.waitFor(() -> AppConfig.session.recommendJobs.size() == 2);

        Tab_JobList_Recommend_SeeAll_Map_2 map = Robolectric.buildActivity(Tab_JobList_Recommend_SeeAll_Map_2.class,
                shadowOf(grid).getNextStartedActivity()).setup().get();
        // The map screen asks for one map, where the detail page asks for two.
        AppHost.waitFor(() -> pendingMaps.size() == 1);
        SuppliedMap supplied = new SuppliedMap(13.7308, 100.5690);
        pendingMaps.get(0).onMapReady(supplied.map);
        AppHost.waitFor(() -> supplied.markers.size() == 2);

        // Fires the info-window click on the second marker through the listener's zze method
        // taking a zzt; the screen must start the detail page for job 1002.
        supplied.infoWindowListener.getClass().getMethod("zze", zzt.class).invoke(supplied.infoWindowListener, supplied.markers.get(1));
        Intent detail = shadowOf(map).getNextStartedActivity();
        assertEquals(JobRecInfo_Dialog2.class.getName(), detail.getComponent().getClassName());
        assertEquals("1002", detail.getStringExtra("JOB_ID"));
    }
}
