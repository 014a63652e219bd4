/*
 * Android service that keeps one air-conditioner controller in sync on a background thread. A
 * handler timer ticks every 100 ms and wakes the sync thread after syncPeriod ticks. The thread
 * also wakes by itself when its timed wait of syncPeriod × 100 ms runs out. Each pass reads the
 * static controller set by setAir, then either posts its command frame to the cloud or exchanges
 * data over UART, and publishes the result through AppConfig. startSync and stopSync, called from
 * the start and destroy callbacks, own the thread and the stopped flag.
 */
package app.landenor.AirSystem;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import app.landenor.libs.AirConditionerController;
import app.landenor.libs.HttpsUtility;
import app.landenor.libs.UartUtility;
import app.landenor.landenor_denki_club.AppConfig;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class UnitAirClient extends Service
{

  //
  // Local Client Declaration
  //
  public static int                 syncPeriod = 60;
  /**
   * Shared between setAir callers and the sync thread; while it is null, each pass only logs and
   * waits again.
   */
  public static AirConditionerController airInfo  = null;
  protected boolean                 stopped    = false;
  protected Thread                  thread     = null;         // Syncronous Thread

  //
  // UnitAirClinet Values for Android Service
  //
  private Handler        	handler        = new Handler();   // Handler for the timer task
  /**
   * Serves both as the timer period and as the unit of syncPeriod: a syncPeriod of 60 gives a sync
   * about every 6000 ms, and 100 gives one about every 10000 ms.
   */
  private int               delayMillis    = 100;             // Timer Interval
  private int               tickCount      = 0;               // Timer tick count
  //
  private Monitor           syncSignal     = new Monitor();   // Wakes the sync thread
  private boolean           hasSynced      = false;           // Set after a successful sync

  public UnitAirClient()
  {
    ;
  }

  //////////////////////////////////////////////////////////////////////////////
  // SYNC CMD Cloud
  //////////////////////////////////////////////////////////////////////////////
  private String postAirCommand(AirConditionerController controller)
  {
    String result = null;

    // Lets the controller update its own state before its frame is serialized into the air_command
    // field below.
    controller.onTimerTick();

    Map<String, String> mParams = new HashMap<String, String>();
    mParams.put("email", AppConfig.appState.email);
    mParams.put("cus_token", AppConfig.appState.token);
    mParams.put("air_serial", controller.response.serial);
    mParams.put("air_command", controller.deviceFrameCopy.toString());
    // Blocks the sync thread until the cloud answers; the reply body is then parsed back into the
    // controller and published through AppConfig.
    result = HttpsUtility.postForm(AppConfig.airCommandUrl, mParams);       // クラウドPOST

    Log.d("UnitAirClient", result);
    controller.parseResponse(result);
    AppConfig.updateAir(controller);
    hasSynced = true;
    return result;
  }

  //////////////////////////////////////////////////////////////////////////////
  // Common Callback Interface : Method on the Main Thread of Service
  //////////////////////////////////////////////////////////////////////////////
  public static void setAir(AirConditionerController inInfo)
  {
    UnitAirClient.airInfo = inInfo;
    Log.e("UnitAirClient","SetAir");
    if (UnitAirClient.airInfo != null)
    {
      // forceResend also selects cloud posting in SyncLoop, so cloud sync runs every 60 ticks
      // (about 6 s) and UART sync every 100 ticks (about 10 s).
      UnitAirClient.syncPeriod = (UnitAirClient.airInfo.forceResend? 60 : 100);
      UnitAirClient.airInfo.resetAndSend();
      Log.e("UnitAirClient","InitCommunication");
    }
  }

  //////////////////////////////////////////////////////////////////////////////
  // SYNC UART
  //////////////////////////////////////////////////////////////////////////////
  private String syncUart(AirConditionerController controller)
  {
    Log.e("UnitAirClient","UartUtility.Sync Before");

    // Received data is applied and published only when the socket opens; otherwise the pass
    // changes nothing and hasSynced keeps its value.
    if (UartUtility.openClientSocket(controller))
    {
      UartUtility.applyReceivedFrame(controller);

      AppConfig.updateAir(controller);
      hasSynced = true;
    }
    Log.e("UnitAirClient","UartUtility.Sync After");

    return null;
  }

  /**
   * Local Client Service Procedure
   *
   */
  // timer event & server wait timeout for data
  public class SyncLoop implements Runnable
  {
    @Override
    public void run()
    {
      AirConditionerController info = null;

      Log.i("UnitAirClient", "Thread server is started.");
      while (!isStopped())
      {
        try
        {
          // Returns early when the timer calls wake. A wake issued while this thread is not
          // waiting has no effect, so the timeout still bounds each pass.
          syncSignal.await(syncPeriod * delayMillis);
        }
        catch(InterruptedException ex )
        {
          // Interruption does not end the loop, only the stopped flag does, and this pass still
          // goes on to sync.
          Log.i("UnitAirClient", "Server Event wait timeout." + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(Calendar.getInstance().getTime()));
        }

        // The static field is read once, so a concurrent setAir can switch controllers only
        // between passes.
        info = airInfo;
        if (info != null)
        {
          if (info.forceResend)
          {
            postAirCommand(info);
          }
          else
          {
            syncUart(info);
          }
        }
        else
        {
          Log.e("UnitAirClient", "UnitAirClient.airinfo == null");
        }
      }
    }
  }

  /**
   * このサービスを返すBinder
   *
   */
  public class LocalBinder extends Binder
  {
    public UnitAirClient getService()
    {
      return UnitAirClient.this;
    }
  }

  // スレッド状態をチェック
  private synchronized boolean isStopped()
  {
    return this.stopped;
  }

  //
  // 定期イベント.
  // 通信スレッドを駆動します
  //
  private Runnable timerTask = new Runnable()
  {
    @Override
    public void run() {
      // Reposting stops once stopped is set, which ends the timer chain; this run still counts its
      // tick.
      if (!UnitAirClient.this.isStopped()) {
        handler.postDelayed(this, delayMillis);
      }
      tickCount++;
      // Example: with syncPeriod 60, the 60th tick resets the count and wakes the sync thread,
      // about 6 s after the previous wake.
      if (tickCount >= syncPeriod)
      {
        tickCount = 0;
        syncSignal.wake();
        Log.i("UnitAirClient", "Timer Event Sync." + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(Calendar.getInstance().getTime()));
      }
    }
  };

  // 開始機能
  public synchronized void startSync()
  {
    try
    {
      // A non-null thread means sync is already running, so repeated start commands add no second
      // thread or timer.
      if (this.thread != null)
      {
        return;
      }
      this.stopped = false;

      // The timer runs on the looper of the thread that created the handler, apart from the sync
      // thread started next.
      handler.postDelayed(timerTask, delayMillis);             // timerTaskを開始
      //
      this.thread = new Thread(new SyncLoop());
      this.thread.start();

      Log.i("UnitAirClient", "Service started");
    }
    catch(Exception ex)
    {
      Log.e("UnitAirClient", "Start Service error=" + ex.getMessage());
    }
  }

  // 停止機能
  public synchronized void stopSync()
  {
    try
    {
      this.stopped = true;

      if (this.thread != null)
      {
        // Waits at most 100 ms; the sync thread may still be in its wait or a network call and
        // exits once it next checks the flag.
        thread.join(100);
      }
      this.thread = null;

    }
    catch(Exception ex)
    {
      Log.e("UnitAirClient", "Stop Service error=" + ex.getMessage());
    }
  }

  private final IBinder binder = new LocalBinder();
  private final Random random = new Random();

  @Override
  public IBinder onBind(Intent inInt)
  {
    Log.i("UnitAirClient", "Bind Service.");
    return binder;
  }

  @Override
  public void onCreate()
  {
  }

  @Override
  public int onStartCommand(Intent inInt, int inFlag, int inStartId)
  {
    startSync();

    Log.i("UnitAirClient", "Start Service.");
    // Asks the system to recreate the service after it is killed, which runs startSync again.
    return START_STICKY;
  }

  @Override
  public void onDestroy()
  {
    stopSync();

    Log.i("UnitAirClient", "Destroy Service.");
  }

}
