/*
 * Runs one R_Runners session end to end without the server. Sesion opens a socket pair, reads the
 * first frame with C_ProtocoloTOPFLY_IO and hands it to Proceder as Iop.Conectar does, then starts
 * the runner on its own thread. The test keeps the tracker end: it writes hex frames with Enviar
 * and reads raw replies with Recibir. Mensaje takes the JSON messages the runner puts in x_buffer.
 * Each test starts a fresh session with fresh counters, so consec starts at 1.
 */
package connections;

import static org.junit.jupiter.api.Assertions.*;

import iop.C_Configuracion;
import iop.Iop;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HexFormat;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import protocol.C_Protocolo;
import protocol.C_ProtocoloTOPFLY_IO;

/**
 * R_Runners on a loopback socket, joined as the start joins it; PIONEER, error=3, ack=false (iop.properties)
 */
class R_RunnersTest {

     /**
      * Upper case, so that formatted replies compare equal to the hex that Trama builds.
      */
     static final HexFormat HEX = HexFormat.of().withUpperCase();
     /**
      * The IMEI written by Trama, read as a number.
      */
     static final long VID = 863586032812345L;
     /** altitude 2240, longitude -99.13, latitude 19.43 as little-endian floats */
     static final String COO = "00000C458F42C6C2A4709B41";
     /** type 05: reason 02, time 2021-08-24 03:22:02, coordinates, speed 52.3, azimuth 180 */
     static final String POS = "02" + "210824032202" + COO + "05230180";

     /**
      * Handed to the runner in Sesion; a test may replace it first to change the capacity.
      */
     ArrayBlockingQueue<String> x_buffer = new ArrayBlockingQueue<>( 20 );
     /**
      * Receives the vid of a session once the runner closes it.
      */
     BlockingQueue<Long> x_descon = new LinkedBlockingQueue<>();
     Socket x_trk;

     /**
      * Building C_Protocolo sets Iop.S_PROTO, which each C_ProtocoloTOPFLY_IO reads when built to
      * choose its header byte, so this must run before any session.
      */
     @BeforeAll
     static void Configurar() throws Exception {
          Iop.CONF = new C_Configuracion( "iop.properties" );
          new C_Protocolo( Iop.CONF.getProtocolo() );
     }

     /**
      * The length field counts the 15-byte header plus the body bytes. POS is 46 hex digits, or 23
      * bytes, so its frames carry length 38, written 0026; an empty body gives 000F.
      */
     static String Trama( int _tipo, int _tango, String _cuerpo ) {
          return String.format( "2525%02X%04X%04X0863586032812345", _tipo, 15 + _cuerpo.length() / 2, _tango ) + _cuerpo;
     }

     /** The tracker connects and sends its first frame; it is read and handed on as the start does. */
     void Sesion( String _primera ) throws Exception {
          // Port 0 picks a free port. The listening socket is closed after its one accept, while
          // the accepted socket stays with the runner.
          try ( ServerSocket y_serv = new ServerSocket( 0, 1, InetAddress.getLoopbackAddress() ) ) {
               x_trk = new Socket( InetAddress.getLoopbackAddress(), y_serv.getLocalPort() );
               // Three-second time outs on both ends turn a missing reply into a failure instead
               // of a hang.
               x_trk.setSoTimeout( 3000 );
               Socket y_soc = y_serv.accept();
               y_soc.setSoTimeout( 3000 );
               // Sent before reading, because Leer blocks until the whole frame has arrived.
               Enviar( _primera );
               BufferedInputStream y_entt = new BufferedInputStream( y_soc.getInputStream() );
               C_ProtocoloTOPFLY_IO y_io = new C_ProtocoloTOPFLY_IO( null );
               StringBuilder y_trama = new StringBuilder();
               // The result is not checked; every test passes a well-formed first frame.
               y_io.Leer( y_entt, y_trama );
               R_Runners y_run = new R_Runners( x_buffer, x_descon );
               // New counters for consec and the previous csum, so no frame from an earlier test
               // counts as a duplicate.
               y_run.Proceder( y_io.getVid(), y_soc, y_entt, new BufferedOutputStream( y_soc.getOutputStream() ), "127.0.0.1",
                    y_io.getTipo(), y_io.getTango(), y_io.getCsum(), y_trama.toString(), new AtomicInteger(), new AtomicInteger() );
               new Thread( y_run ).start();
          }
     }

     void Enviar( String _hex ) throws Exception {
          x_trk.getOutputStream().write( HEX.parseHex( _hex ) );
     }

     /**
      * readNBytes waits for all _n bytes, bounded by the socket time out.
      */
     String Recibir( int _n ) throws Exception {
          return HEX.formatHex( x_trk.getInputStream().readNBytes( _n ) );
     }

     JSONObject Mensaje() throws Exception {
          // Null after three seconds means the runner produced no message, which fails the test.
          String y_m = x_buffer.poll( 3, TimeUnit.SECONDS );
          assertNotNull( y_m, "no message" );
          return new JSONObject( y_m );
     }

     @Test
     void posicionDelDispositivo() throws Exception {
          Sesion( Trama( 0x05, 2, POS ) );
          JSONObject y_m = Mensaje();
          assertEquals( VID, y_m.getLong( "vid" ) );
          assertEquals( 5, y_m.getInt( "tipo" ) );
          assertEquals( 1629775322L, y_m.getLong( "mux_time" ) );
          // consec is 1 because this is the first frame on fresh counters.
          assertEquals( 1, y_m.getInt( "consec" ) );
          assertEquals( 2, y_m.getInt( "tango" ) );
          assertEquals( 2, y_m.getInt( "razon" ) );
          assertEquals( "valid", y_m.getString( "fix" ) );
          // The message carries the whole received frame as upper-case hex.
          assertEquals( Trama( 0x05, 2, POS ), y_m.getString( "trama" ) );
          JSONObject y_g = y_m.getJSONObject( "gnss" );
          assertEquals( 19.43, y_g.getJSONArray( "latlon" ).getDouble( 0 ), 1e-4 );
          assertEquals( -99.13, y_g.getJSONArray( "latlon" ).getDouble( 1 ), 1e-4 );
          assertEquals( 2240.0, y_g.getDouble( "alt" ), 1e-4 );
          assertEquals( 52.3, y_g.getDouble( "vel" ), 1e-4 );
          assertEquals( 180, y_g.getInt( "azm" ) );
          // below 1 km/h the azimuth is left out
          Enviar( Trama( 0x05, 3, "02" + "210824032202" + COO + "00050180" ) );
          assertFalse( Mensaje().getJSONObject( "gnss" ).has( "azm" ) );
          // an all-zero date (no time fix yet) takes type 0 and the server clock; the message still goes
          Enviar( Trama( 0x05, 4, "02" + "0".repeat( 12 ) + COO + "05230180" ) );
          y_m = Mensaje();
          assertEquals( 0, y_m.getInt( "tipo" ) );
          // The two time fields may differ by up to 2 seconds.
          assertEquals( y_m.getLong( "iux_time" ), y_m.getLong( "mux_time" ), 2 );
     }

     @Test
     void sucesosLbsYTiposSinTabla() throws Exception {
          // type 10: time 16, reason 24 (events 2 and 3), LBS status 33 (bit 0x40 set: GNSS), coordinates 34
          Sesion( Trama( 0x10, 1, "210824032202" + "0000" + "02" + "0".repeat( 16 ) + "40" + COO + "05230180" ) );
          JSONObject y_m = Mensaje();
          assertEquals( 10, y_m.getInt( "tipo" ) );
          assertEquals( "valid", y_m.getString( "fix" ) );
          assertTrue( y_m.has( "gnss" ) );
          // The same frame with reason 05: the test expects no fix and no position even though the
          // status bit is set.
          Enviar( Trama( 0x10, 2, "210824032202" + "0000" + "05" + "0".repeat( 16 ) + "40" + COO + "05230180" ) );
          y_m = Mensaje();
          assertEquals( "none", y_m.getString( "fix" ) );
          assertEquals( 5, y_m.getInt( "razon" ) );
          assertFalse( y_m.has( "gnss" ) );
          // Status 00 has bit 0x40 clear, so the fix falls back to lbs.
          Enviar( Trama( 0x10, 3, "210824032202" + "0000" + "03" + "0".repeat( 16 ) + "00" + COO + "05230180" ) );
          assertEquals( "lbs", Mensaje().getString( "fix" ) );
          // type 06 without an event list: LBS status 23 clear, so the reason goes without a position
          Enviar( Trama( 0x06, 4, "07" + "210824032202" + "00" + "0".repeat( 10 ) + COO + "05230180" ) );
          y_m = Mensaje();
          assertEquals( "lbs", y_m.getString( "fix" ) );
          assertEquals( 7, y_m.getInt( "razon" ) );
          assertFalse( y_m.has( "gnss" ) );
          // a position within 1 degree of (0,0), or a latitude out of range (95), is dropped and the reason becomes 0
          for ( String y_latlon : new String[] { "0".repeat( 16 ), "8F42C6C20000BE42" } ) {
               Enviar( Trama( 0x05, 5, "02" + "210824032202" + "00000C45" + y_latlon + "05230180" ) );
               y_m = Mensaje();
               assertEquals( 0, y_m.getInt( "razon" ) );
               assertFalse( y_m.has( "gnss" ) );
          }
          // a type without a field table: type 0, no position, and the session goes on
          Enviar( Trama( 0x02, 6, "" ) );
          y_m = Mensaje();
          assertEquals( 0, y_m.getInt( "tipo" ) );
          assertEquals( "none", y_m.getString( "fix" ) );
          Enviar( Trama( 0x05, 7, POS ) );
          // Tango 7 arriving as a message shows that the unknown type did not end the session.
          assertEquals( 7, Mensaje().getInt( "tango" ) );
     }

     @Test
     void ackSoloParaLosTiposQueLoPiden() throws Exception {
          Sesion( Trama( 0x01, 1, "" ) );
          // The ACK is the 15-byte header of the received frame: the same type and tango, length
          // 000F and no body.
          assertEquals( "252501000F0001" + "0863586032812345", Recibir( 15 ) );
          Enviar( Trama( 0x05, 2, POS ) );
          assertEquals( "252505000F0002" + "0863586032812345", Recibir( 15 ) );
          // type 11 needs no ACK
          Enviar( Trama( 0x11, 3, "210824032202" ) );
          // Drains the messages of the type 01 and type 05 frames.
          Mensaje();
          Mensaje();
          assertEquals( 1629775322L, Mensaje().getLong( "mux_time" ) );
          // With a shorter wait, a read that times out proves that no ACK bytes followed the type
          // 11 frame.
          x_trk.setSoTimeout( 500 );
          assertThrows( SocketTimeoutException.class, () -> x_trk.getInputStream().read() );
     }

     @Test
     void duplicadoConAck() throws Exception {
          Sesion( Trama( 0x05, 2, POS ) );
          // The same bytes again, so the csum equals the previous one.
          Enviar( Trama( 0x05, 2, POS ) );
          // Both copies are acknowledged, since the ACK is sent before the duplicate check.
          assertEquals( Recibir( 15 ), Recibir( 15 ) );
          Mensaje();
          JSONObject y_m = Mensaje();
          // A duplicate still produces a message and still advances consec.
          assertEquals( "duplicado", y_m.getString( "mensaje" ) );
          assertEquals( 2, y_m.getInt( "consec" ) );
     }

     @Test
     void limiteDeErroresSeguidos() throws Exception {
          Sesion( Trama( 0x01, 1, "" ) );
          Recibir( 15 );
          Mensaje();
          // A 2727 header, with the protocol expecting 2525, makes Leer report a frame error.
          String y_mala = "2727" + Trama( 0x01, 2, "" ).substring( 4 );
          Enviar( y_mala );
          JSONObject y_m = Mensaje();
          assertEquals( -9, y_m.getInt( "tipo" ) );
          // payload holds the raw bytes read, here the whole bad frame.
          assertEquals( y_mala, y_m.getString( "payload" ) );
          Enviar( Trama( 0x05, 3, POS ) );
          Recibir( 15 );
          Mensaje();
          // a frame with content resets the count: three more in a row drop the connection
          for ( int y_i = 0; y_i < 3; y_i++ ) {
               Enviar( y_mala );
               assertEquals( -9, Mensaje().getInt( "tipo" ) );
          }
          // Three bad frames in a row reach error=3. The runner closes the socket, so the tracker
          // side reads end of stream, and the vid is reported as disconnected.
          assertEquals( -1, x_trk.getInputStream().read() );
          assertEquals( VID, x_descon.poll( 3, TimeUnit.SECONDS ) );
     }

     @Test
     void bufferLlenoNoCortaLaSesion() throws Exception {
          // Capacity 1, set before Sesion hands the queue to the runner.
          x_buffer = new ArrayBlockingQueue<>( 1 );
          Sesion( Trama( 0x01, 1, "" ) );
          Recibir( 15 );
          Enviar( Trama( 0x05, 2, POS ) );
          Recibir( 15 );
          // Leaves time for the type 05 message to meet the full queue.
          Thread.sleep( 300 );
          // The queue still holds the type 01 message.
          assertEquals( 1, Mensaje().getInt( "tipo" ) );
          Enviar( Trama( 0x05, 3, POS ) );
          // The session still acknowledges frames after the lost message.
          assertEquals( "252505000F0003" + "0863586032812345", Recibir( 15 ) );
          // The next message is tango 3, so the message that found the queue full was not queued
          // later.
          assertEquals( 3, Mensaje().getInt( "tango" ) );
     }
}
