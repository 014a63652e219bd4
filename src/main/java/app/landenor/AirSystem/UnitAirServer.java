/*
 * Android service that runs a TCP server on port 5689 and serves one air-conditioner unit
 * connection at a time. ServerLoop accepts a socket into the single Session slot and hands it to a
 * RequestHandler thread. That handler validates a 196-byte request by its checksum, answers with a
 * 64-byte packet, then reads the unit's reply. Valid exchanges are stored per unit serial in the
 * static airConInfoBySerial table, in twelve PacketSet slots indexed by package id, and slot
 * contents feed later responses through relayCommand. commandPending and commandCount, shared by
 * all handlers, decide whether the relayed marker is CMD+ or REQ+.
 */
package app.landenor.AirSystem;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Random;

import org.apache.http.util.EncodingUtils;

public class UnitAirServer extends Service
{

    //
    // Per-client connection state
    //
    class Session
    {
      Socket        socket;
      Thread        thread;
      /**
       * 0 means free for a new connection; ServerLoop sets it to 1 when a handler starts, and the
       * handler's finally block sets it back to 0.
       */
      int           state;
      int           index;
      String        serial;
      PacketBuffer  sendBuffer = new PacketBuffer();
      Frame         recvBuffer = new Frame();
    }

    public class RequestHandler implements Runnable
    {
      protected Session        session = null;
      protected HeaderBlock    command = null;
      protected StateBlock     frame   = null;
      protected AirStatusFrame timing  = null;
      //
      public RequestHandler(Session aSession)
      {
        session = aSession;
      }
      //
      String bytesToString(byte[] bytes)
      {
        // The last byte is left out, so a 4-byte array yields 3 characters; each byte maps to the
        // char with the same unsigned value, so 0x41 becomes 'A'.
        int bytes_len = bytes.length - 1;
        StringBuilder string = new StringBuilder(bytes_len);
        for (int ii = 0; ii < bytes_len; ii++) {
          string.append((char) (bytes[ii] & 0xFF));
        }
        return string.toString();
      }
      int nowMillisInt() {
        // Keeps only the low 32 bits of the epoch milliseconds, so the value wraps and can be
        // negative.
        return (int)System.currentTimeMillis();
      }
      int relayCommand(int index)
      {
        int result = 0;
        // Finds the stored entry for this unit's serial and uses index as the slot number; any
        // miss leaves sel null, and the method then returns 0.
        AirConInfo key = airConInfoBySerial.get(session.serial);
        PacketSet sel = null;
        if (key != null && index >= 0 && index < key.slots.length) {
          sel = key.slots[index];
        }
        if (sel != null)
        {// コマンド中継
          StatusBlock cmd = sel.command.getWriter();
          // CMD+ is sent commandCount+1 times: with commandCount 2, the calls see counts 2, 1 and
          // 0, the third clears commandPending, and REQ+ is used after that.
          if(commandPending){
            if (commandCount > 0) {
              commandCount--;
            } else {
              commandPending = false;
            }
            cmd.setBytes0To3(EncodingUtils.getAsciiBytes("CMD+"));
          }else{
            cmd.setBytes0To3(EncodingUtils.getAsciiBytes("REQ+"));
          }
          //
          final int nn = 62 - 12;
          // Copies 50 bytes, positions 12 through 61, which lie between the header and the CRC at
          // 62, from the slot's stored packet into the send buffer.
          for (int ii = 0; ii < nn; ii++)
          {
            session.sendBuffer.bytes[12+ii] = sel.command.bytes[12+ii];
          }
          result = 1;
        }
        return result;
      }
      //
      void sendRequest(int index)
      {
        // Fields come from the three parts of the received frame: the state block (frame), the
        // header block (command) and the config block (timing).
        StatusBlock request = session.sendBuffer.getWriter();
        request.setBytes0To3(EncodingUtils.getAsciiBytes("REQ+"));
        //
        request.setFlag4Bit0(frame.getFlag0Bit0());
        request.setByte5(frame.getByte1());
        //
        request.setByte6(frame.getByte2());
        request.setByte7(frame.getByte4());
        request.setByte8(frame.getByte6());
        //
        request.setByte9(frame.getByte7());
        request.setFlag10Bit0(frame.getFlag8Bit0());
        request.setFlag10Bit1(frame.getFlag8Bit1());
        request.setFlag10Bit2(frame.getFlag8Bit2());
        request.setFlag10Bit3(frame.getFlag8Bit3());
        //
        request.setByte16(command.getByte0());
        request.setByte17(command.getByte1());
        request.setByte18(command.getByte2());
        //
        request.setByte11(timing.getByte29());
        request.setByte12(timing.getByte30());
        request.setByte13(timing.getByte31());
        request.setByte14(timing.getByte32());
        request.setByte15(timing.getByte33());
        //
        request.setByte19(command.getByte3());
        request.setByte20(command.getByte4());
        request.setByte21(command.getByte5());
        request.setByte22(command.getByte6());
        request.setByte23(command.getByte7());
        request.setByte24(command.getByte8());
        request.setByte25(command.getByte9());
        request.setByte26(command.getByte10());
        request.setByte27(command.getByte11());
        request.setByte28(command.getByte12());
        request.setByte29(command.getByte13());
        request.setByte30(command.getByte14());
        request.setByte31(frame.getByte25());
        //
        request.setShort32(timing.getShort26());
        request.setShort34(frame.getShort18());
        request.setShort36(frame.getShort30());
        request.setShort38(frame.getShort32());
        request.setShort40(frame.getShort28());
        request.setBytes43(new byte[]{0x00,0x00});
        //
        AirConInfo key = airConInfoBySerial.get(session.serial);
        PacketSet sel = null;
        if(key != null && index >= 0 && index < key.slots.length){
          sel = key.slots[index];
        }
        // Bytes 12 to 61 of the send buffer, as they stand after filling, are written back into
        // the slot, so the next response for this package id relays them.
        if(sel != null){
          final int nn = 62 - 12;
          for (int ii = 0; ii < nn; ii++){
            sel.command.bytes[12+ii] = session.sendBuffer.bytes[12+ii];
          }
        }
      }
      //
      void buildResponse()
      {
        Session session = this.session;
        final short RESPONE_PAYLOAD_LENGTH = 64;
        // Header fields come first, then the relayed and current payload, and the checksum over
        // bytes 0 to 61 comes last, because it must see every byte written before it.
        session.sendBuffer.setMagic((short)0x55AA);
        session.sendBuffer.setLength(RESPONE_PAYLOAD_LENGTH);
        session.sendBuffer.setFlag((byte)1);
        // Echoing the request's package id lets the reply branch in run find the slot this
        // exchange belongs to.
        session.sendBuffer.setPackageIdByte(session.recvBuffer.getByte5());
        //
        session.sendBuffer.setTimestamp(nowMillisInt());
        // Example: a received byte 5 of 0xFF becomes 255 after masking, which is past the 12
        // slots, so both helpers skip their slot work for that packet.
        relayCommand( session.recvBuffer.getByte5() & 0xFF );
        sendRequest( session.recvBuffer.getByte5() & 0xFF );
        //
        session.sendBuffer.setCrc(Checksum.calculate((short) -1, session.sendBuffer.bytes, RESPONE_PAYLOAD_LENGTH-2));
      }
      //
      @Override
      public void run()
      {
        try
        {
          InputStream  in_stream  = session.socket.getInputStream();
          OutputStream out_stream = session.socket.getOutputStream();

          // A single read fills the receive buffer; the request is handled only if that read
          // returned exactly 196 bytes and the checksum of bytes 0 to 193 equals the value stored
          // at 194.
          int client_request_size_8 = in_stream.read(session.recvBuffer.data);
          Log.i("UnitAirServer", "read_size=" + client_request_size_8);
          if(client_request_size_8 == 196 && Checksum.calculate((short) -1, session.recvBuffer.data, 194) == session.recvBuffer.getShort194()){
            short crc = Checksum.calculate((short) -1, session.recvBuffer.data, 194);
            command = session.recvBuffer.getHead();
            frame = session.recvBuffer.getState();
            timing = session.recvBuffer.getConfig();
            // This serial is the key for every later lookup in airConInfoBySerial.
            session.serial = bytesToString(frame.getBytes34());
            if (crc == session.recvBuffer.getShort194()) {
              frame.getByte25();
            }
            Log.i("UnitAirServer", "Send data to serial=" + session.serial);
            buildResponse();
            out_stream.write(session.sendBuffer.bytes);
            // The unit's request is kept before its reply is read into the same buffer.
            byte[] requestData = session.recvBuffer.data.clone();
            // This read is bounded by the 5000 ms socket timeout; a timeout throws, and nothing is
            // stored.
            client_request_size_8 = in_stream.read(session.recvBuffer.data);
            crc = Checksum.calculate((short) -1, session.recvBuffer.data, 194);
            // The package id checked here is the one echoed into the send buffer, that is, byte 5
            // of the request.
            if(crc == session.recvBuffer.getShort194() && (session.sendBuffer.getPackageId() & 0xFF) < airInfos.length){
              AirConInfo key = airConInfoBySerial.get(session.serial);
              // First exchange for this serial: a fresh entry gets all twelve slots filled, so
              // slot access below never meets null.
              if(key == null){
                Log.i("UnitAirServer", "AirConInfo = null");
                key = new AirConInfo();
                for(int ii = 0; ii < 12; ii++) {
                  key.slots[ii] = new PacketSet();
                }
                Log.i("UnitAirServer", "Add data to serial = " + session.serial);
              }
              // Replaces the service-wide airInfos array with this serial's slots, so it points at
              // the slots of the unit stored most recently.
              airInfos = key.slots;
              int package_id = session.sendBuffer.getPackageId() & 0xFF;
              if(package_id < 12) {
                // Stores the exact 64 bytes just sent, which relayCommand and sendRequest later
                // read and update for this package id.
                for(int ia = 0; ia < session.sendBuffer.bytes.length; ia++) {
                  airInfos[package_id].command.bytes[ia] = session.sendBuffer.bytes[ia];
                }
              }
              Log.i("UnitAirServer", "Package ID = " + package_id);
              airInfos[package_id].serial = session.serial;
              for(int ib = 0; ib < session.recvBuffer.data.length; ib++){
                airInfos[package_id].request.data[ib] = requestData[ib];
              }
              for(int ic = 0; ic < session.recvBuffer.data.length; ic++){
                airInfos[package_id].reply.data[ic] = session.recvBuffer.data[ic];
              }
              key.serial = session.serial;
              for(int id = 0; id < 12; id++) {
                key.slots[id] = airInfos[id];
              }
              Log.i("UnitAirServer", "Airconinfo serial = " + key.serial + " : " + key.slots[package_id].serial);
              Log.i("UnitAirServer", "AirInfo package ID = " + airInfos[package_id].reply.getByte5());
              Log.i("UnitAirServer", "Airconinfo package ID = " + key.slots[package_id].reply.getByte5());
              Log.i("UnitAirServer", "airInfo size = " + airInfos.length);
              for(int aa = 0; aa < 12; aa++) {
                Log.i("UnitAirServer", "AirInfo List package ID = " + airInfos[aa].reply.getByte5() + " : " + key.slots[aa].reply.getByte5());
              }
              // Runs on every valid exchange, also for an existing key, where it stores the same
              // object again.
              airConInfoBySerial.put(session.serial, key);
              Log.i("UnitAirServer", "Add airconinfo to Hashtable.");
            }
          }
          // Close client socket
          out_stream.close();
          // Closing the socket streams also closes the socket, so the unit sees the connection
          // end.
          in_stream.close();
          //
          Calendar calendar = Calendar.getInstance();
          String nowTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(calendar.getTime());
          Log.i("UnitAirServer", "Request processed: "+nowTime);
          Log.i("UnitAirServer", "Receving: "+session.recvBuffer.toString());
          Log.d("UnitAirServer", "Sending: "+session.sendBuffer.toString());
        }
        catch(IOException ex )
        {
          ex.printStackTrace();
        }
        finally
        {
          // Runs on every exit, including I/O errors and read timeouts, so the session slot is
          // freed for the next accept.
          session.state = 0;
        }
      }
    }

    /**
     * There is only one slot, so one unit is served at a time; connections that arrive while it is
     * busy are closed at once.
     */
    public Session sessions[] = new Session[1];
    int nextSession = 0;
    int lastIndex   = 0;
    int retryCount  = 0;
    int pendingCount= 0;
    int errorCount  = 0;

    /**
     * Static, so stored data outlives one service instance; even so, each new ServerLoop clears
     * it.
     */
    public static Hashtable<String, AirConInfo> airConInfoBySerial = new Hashtable<String, AirConInfo>();

    /**
     * Starts as twelve nulls and is replaced by a serial's slots in RequestHandler.run; its length
     * of 12 also bounds the reply's package id.
     */
    public PacketSet airInfos[] = new PacketSet[12];
    /**
     * Shared across all handlers; relayCommand uses up commandCount and then clears this flag.
     */
    public Boolean commandPending = false;
    public int commandCount = 0;

    public class PacketSet
    {
      public String          serial  = null;
      public PacketBuffer    command = new PacketBuffer();
      public Frame           reply   = new Frame();
      public Frame           request = new Frame();
    }

    public class AirConInfo
    {
      public String         serial  = null;
      public boolean        loaded  = false;
      public PacketSet      slots[] = new PacketSet[12];
    }

    //
    // メインのServerスレッド
    //
    public class ServerLoop implements Runnable
    {
      public ServerLoop()
      {
        for(int ii = 0; ii < sessions.length; ii++)
        {
          sessions[ii] = new Session();
        }
        // Each server start discards all stored unit entries.
        airConInfoBySerial.clear();
      }

      @Override
      public void run()
      {
        Log.i("UnitAirServer", "Thread server is started.");
        //
        // Get the current thread
        //
        synchronized(this)
        {
          serverThread = Thread.currentThread();
        }
        //
        while( ! UnitAirServer.this.isStopped())
        {
          // A failure while creating the socket or in the inner loop falls to the outer catch,
          // which closes the socket and waits 1 s; a new socket is then created unless the server
          // was stopped.
          try
          {
            //
            // Create a ServerSocket on the specified port
            //
            serverSocket = new ServerSocket(port);
            //
            while( ! UnitAirServer.this.isStopped())
            {
              try
              {
                // stopServer closes serverSocket, which makes this blocked accept throw; the catch
                // logs it, and the loop condition then sees stopped.
                Socket socket = serverSocket.accept();
                if (sessions[nextSession].state != 0) { socket.close(); continue; }  // the session is still open
                //
                socket.setSoTimeout(5000);                           // TimeOut value should be 5000
                // With the 5000 ms timeout set just above, a read that waits longer throws
                // SocketTimeoutException and ends the handler through its catch.
                sessions[nextSession].socket = socket;
                //
                int index = nextSession;
                sessions[index].index = index;
                sessions[index].state = 1;
                //
                Thread thread = new Thread(new RequestHandler(sessions[index]));
                sessions[index].thread = thread;
                thread.start();
                //
                if( ++nextSession >= sessions.length ) nextSession = 0;
              }
              catch(IOException ex)
              {
                Log.i("UnitAirServer", "Server accept error "+ex.getMessage());
              }
            }
          }
          catch(Exception ex)
          {
            Log.i("UnitAirServer", "Server error "+ex);
          }
          Log.i("UnitAirServer", "Server Stopped..");
          try
          {
            if(serverSocket != null)
              serverSocket.close();
            Thread.sleep(1000);
          }
          catch(Exception ex)
          {
            ex.printStackTrace();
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
      public UnitAirServer getService()
      {
        return UnitAirServer.this;
      }
    }

    // スレッド状態をチェック
    private synchronized boolean isStopped()
    {
      return this.stopped;
    }

    // 開始機能
    public synchronized void startServer()
    {
      try
      {
        // Returns early only when a live server thread exists and no stop was requested; otherwise
        // a new ServerLoop thread replaces the recorded one.
        if (!this.stopped && serverThread != null && serverThread.isAlive()) return;
        this.stopped = false;

        Thread thread = new Thread(new ServerLoop());
        serverThread = thread;
        thread.start();

        Log.i("UnitAirServer", "Service started");
      }
      catch(Exception ex)
      {
        throw new RuntimeException("Error closing server", ex);
      }
    }

    // 停止機能
    public synchronized void stopServer()
    {
      // The flag is set before the socket is closed, so the accept loop, woken by the close, sees
      // stopped and exits.
      this.stopped = true;
      try
      {
        if(this.serverSocket != null)
          this.serverSocket.close();
      }
      catch(IOException ex)
      {
        throw new RuntimeException("Error closing server", ex);
      }

    }

    protected int           port         = 5689;
    protected ServerSocket  serverSocket = null;                     // Blocking stream socket
    protected boolean       stopped      = false;
    protected Thread        serverThread = null;

    private final IBinder binder = new LocalBinder();
    private final Random random = new Random();

    @Override
    public IBinder onBind(Intent inInt)
    {
      Log.i("UnitAirServer", "Bind Service.");
      return binder;
    }

    @Override
    public void onCreate()
    {
    }

    @Override
    public int onStartCommand(Intent inInt, int inFlag, int inStartId)
    {
      startServer();

      Log.i("UnitAirServer", "Start Service.");
      // Asks the system to recreate the service after it is killed, which starts the server again.
      return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
      stopServer();

      Log.i("UnitAirServer", "Destroy Service.");
    }

}
