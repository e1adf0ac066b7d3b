package com.sydedex.hh.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

/**
 * All state is static, so only one location session exists at a time; each startGetLocation call
 * replaces the shared request and client.
 */
public class LocationUtil {
    static private final String LOG_TAG = "LocationUtil";  // 로그 호출 시 사용할 태그
    /**
     * 30,000 ms between requested location updates.
     */
    static private final int UPDATE_INTERVAL = 1000 * 30;// 30초
    static private GoogleApiClient client; // 구글 API 클라이언트 선언
    static private LocationRequest request; // 위치 요청을 위한 구글API용 객체 선언
    static private Location lastLocation; // 가장 최근의 위치정보 저장소
    static private double lastMoveDistance; // 가장 최근의 이동거리 저장소
    static private long lastLocationTime; // 가장 최근의 위치정보를 받은 시간
    /**
     * 3,600,000 ms; hasLocation treats a stored fix older than this as unavailable.
     */
    static private final int LOCATION_EXPIRE_TIME = 1000 * 60 * 60; // 1시간
    static private int updateCount = 0;

    // 현재 위치를 가져오면 해당 위치를 인자로 넘겨주기 위해 구현해야 하는 인터페이스
    public interface ILocationReceivedListener {
        void onLocationReceived(Location location);
        void onLocationConnectFailed(ConnectionResult connectionResult);
    }

    /**
     * Returns metres; Location.distanceBetween writes only the distance into results[0] when the
     * array has length 1.
     */
    static public double distanceBetweenLocations(LatLng latLngFrom, LatLng latLngTo) {
        float[] results = new float[1];
        Location.distanceBetween(latLngFrom.latitude, latLngFrom.longitude,
                latLngTo.latitude, latLngTo.longitude, results);
        return results[0];
    }

    /**
     * Distances above 1000 m are shown in km, so exactly 1000 stays "1000 m". Trailing zeros of the
     * fraction and a bare separator are stripped, e.g. a formatted "2.500" becomes "2.5", while
     * "10" stays.
     */
    static public String distanceToPrettyString(float distance) {
        String units = "m";
        if (distance > 1000) {
            units = "km";
            distance = distance / 1000;
        }
        String string = String.format("%s", ConversionUtil.doubleToPrettyString(distance, 3));
        // Strips the trailing zeros after a '.' or ',', and the separator too if nothing is left.
        string = string.replaceAll("([,\\.]\\d*?[1-9])0+$|[,\\.]0*$", "$1"); // remove ending '.0' or ','
        string = String.format("%s %s", string, units);
        return string;
    }

    static public boolean isLocationServicesEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    static public void enableLocationServices(Context context) {
        // 위치 설정이 꺼진 경우 설정을 직접 할 수 있는 창을 띄운다.
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        context.startActivity(intent);
    }


    /**
     * With numUpdates == 1, a cached last-known fix is delivered at once; updates are requested
     * only if none exists, and then just one. Larger counts request at most that many updates.
     * Values below 1 return before any client is built. Every exception is swallowed, so the
     * caller gets no signal when setup fails.
     */
    static public void startGetLocation(final Context context, final int numUpdates, final ILocationReceivedListener listener) {

        try{
            if (context == null) {
                Log.e(LOG_TAG,"Null context is given for LocationUtil.startGetLocation");
                return;
            }

            // 구글 Play 서비스가 available 한지 체크한다.
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
                return;
            }

            // 위치 업데이트 요청 객체 생성
            request = new LocationRequest();
            request.setInterval(UPDATE_INTERVAL);
            request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // The shared request has already been replaced at this point, even when this call
            // returns early.
            if (numUpdates < 1) {
                return;
            }
            request.setNumUpdates(numUpdates);

            // 위치 변경 리스너
            final LocationListener locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    // Each fix, including a cached one, passes through here, so the listener and
                    // the stored state are updated the same way.
                    if (location == null) {
                        Log.wtf(LOG_TAG, "Location is changed to null!");
                    } else {
                        Log.d(LOG_TAG, String.format("Location is changed to %.6f, %.6f", location.getLatitude(), location.getLongitude()));

                        if (listener != null) {
                            listener.onLocationReceived(location);
                        }

                        // The first fix leaves lastMoveDistance at its previous value, 0 if never
                        // set.
                        if (lastLocation != null) {
                            // 이전 위치를 받은 적이 있는 경우, 최근에 받은 위치와의 거리를 계산한다.
                            lastMoveDistance = distanceBetweenLocations(
                                    new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()),
                                    new LatLng(location.getLatitude(), location.getLongitude()));
                        }

                        lastLocation = location;
                        // This records the time the fix was received, not the fix's own timestamp;
                        // hasLocation ages fixes by this value.
                        lastLocationTime = System.currentTimeMillis();
                    }
                }
            };

            // A client from an earlier call is disconnected, which also ends its updates.
            if (client != null) {
                client.disconnect();
            }
            // GoogleApiClient 객체를 생성한다.
            client = new GoogleApiClient.Builder(context)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {  // GoogleApiClient 설정
                        @Override
                        public void onConnected(@Nullable Bundle bundle) {

                            // 권한 먼저 체크하고 부여 받으면 처리한다
                            if ( ActivityCompat.checkSelfPermission( context, android.Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED &&
                                    ActivityCompat.checkSelfPermission( context, android.Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED   ) {
                                Log.wtf(LOG_TAG, "Permission problem");
                                return;
                            }

                            if (numUpdates == 1) {
                                //마지막 위치가 있으면 가지고 있는 위치를 즉시 전달한다.
                                Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(client);
                                if (lastLocation == null) {
                                    // 마지막 위치를 쓸 수 없을 경우 위치 업데이트를 신청한다.
                                    try{
                                        LocationServices.FusedLocationApi.requestLocationUpdates(client, request, locationListener);
                                    }catch(Exception e){
                                        e.printStackTrace();                                                                            //에러 발생 시 에러로그 출력
                                    }
                                } else {
                                    locationListener.onLocationChanged(lastLocation);
                                }
                            }else{
                                LocationServices.FusedLocationApi.requestLocationUpdates(client, request, locationListener);
                            }
                        }

                        @Override
                        public void onConnectionSuspended(int i) {
                            try{
                                LocationServices.FusedLocationApi.removeLocationUpdates(client, locationListener);
                            }catch(Throwable thr){
                                thr.printStackTrace();
                            }
                        }
                    })
                    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                            Log.e(LOG_TAG, String.format("GoogleApiClient connection failure: %s", connectionResult.getErrorMessage()));
                            try {
                                if (listener != null) {
                                    listener.onLocationConnectFailed(connectionResult);
                                }
                            } catch (Exception e) {
                                Log.wtf(LOG_TAG, "Error on listener.onConnectFailed");
                                e.printStackTrace();
                            }
                        }
                    })
                    .addApi(LocationServices.API)
                    .build();

            client.connect();
        }catch(Throwable thr){
            thr.printStackTrace();
        }
    }

    /**
     * The client is kept after disconnecting so resumeGetLocation can reconnect it with the same
     * callbacks.
     */
    static public void stopGetLocation() {
        if (client == null) {
            return;
        }
        if (client.isConnected()) {
            client.disconnect();
        }
    }

    static public void resumeGetLocation() {
        if (client == null) {
            return;
        }
        if (!client.isConnected()) {
            client.reconnect();
        }
    }

    /**
     * True only when a fix was received within the last hour.
     */
    static public boolean hasLocation() {
        if (lastLocation == null) {
            return false;
        }
        return (lastLocationTime + LOCATION_EXPIRE_TIME) > System.currentTimeMillis();
    }

    /**
     * Never returns null; when no fix exists, a blank Location with no coordinates set is
     * returned.
     */
    static public Location getLastLocation() {
        if (lastLocation == null) {
            return new Location("");
        }
        return lastLocation;
    }

    /**
     * Stays 0 until at least two fixes have been received.
     */
    static public double getLastMoveDistance() {
        return lastMoveDistance;
    }
}
