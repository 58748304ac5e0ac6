/*
 * Tests the whole program as a separate JVM. C_Gateway writes a temporary settings file, starts
 * iop.Iop on a free port and collects its standard output (JSON messages) and standard error
 * (logs) into queues. Most tests share one gateway that is started once and stopped after all
 * tests. Each of these tests uses its own IMEI so that Mensaje can pick out its messages. Tests
 * that need other settings or a shutdown start their own gateway. Tracker sockets send hex frames
 * built by Trama, and Orden feeds OTA lines to the gateway's standard input.
 */
package iop;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The gateway started as its own program (iop.Iop with a settings file) on a
 * loopback port, with a test socket playing the tracker
 */
class IopTest {

     /**
      * Upper case, so formatted replies compare equal to the hex that Trama builds.
      */
     static final HexFormat HEX = HexFormat.of().withUpperCase();
     /** type 05: reason 02, time 2021-08-24 03:22:02, altitude 2240, longitude -99.13, latitude 19.43, speed 52.3, azimuth 180 */
     static final String POS = "02210824032202" + "00000C458F42C6C2A4709B41" + "05230180";
     static C_Gateway G;

     /** A gateway process (TTL 2 s, 2 bad frames in a row), its output and logs read line by line */
     static class C_Gateway implements AutoCloseable {

          /**
           * Standard output lines, one JSON message each.
           */
          final BlockingQueue<String> SALIDA = new LinkedBlockingQueue<>();
          /**
           * Standard error lines, where the gateway logs.
           */
          final BlockingQueue<String> LOGS = new LinkedBlockingQueue<>();
          final Process PROC;
          final int PUERTO;

          C_Gateway( String _proto, String _ack ) throws Exception {
               // Binds port 0 to learn a free port, then releases it so the gateway can listen
               // there.
               try ( ServerSocket y_s = new ServerSocket( 0 ) ) {
                    PUERTO = y_s.getLocalPort();
               }
               Path y_conf = Files.createTempFile( "iop", ".properties" );
               // ttl 2 and error 2 keep the time out and error tests short.
               Files.writeString( y_conf, "nombre=T\nprotocolo=" + _proto + "\npuerto=" + PUERTO + "\nttl=2\nerror=2\nack=" + _ack + "\n" );
               // Uses the same Java and class path as the tests, with the settings file as the
               // first argument.
               PROC = new ProcessBuilder( System.getProperty( "java.home" ) + "/bin/java", "-cp", System.getProperty( "java.class.path" ),
                    "iop.Iop", y_conf.toString() ).start();
               // Both streams are drained on their own threads, so a full pipe does not block the
               // gateway.
               Leer( PROC.getInputStream(), SALIDA );
               Leer( PROC.getErrorStream(), LOGS );
          }

          static void Leer( InputStream _in, BlockingQueue<String> _q ) {
               new Thread( () -> {
                    try {
                         // Stops when the stream closes, which happens when the process ends.
                         new BufferedReader( new InputStreamReader( _in ) ).lines().forEach( _q::add );
                    }
                    catch ( UncheckedIOException ex ) {
                         // the gateway ended
                    }
               } ).start();
          }

          /** Waits for a log line that holds _txt */
          void Log( String _txt ) throws Exception {
               // Lines that do not match are consumed and lost, so waiting for a later log line
               // skips the earlier ones; five seconds with no log line fails the test.
               for ( String y_l = LOGS.poll( 5, TimeUnit.SECONDS ); y_l != null; y_l = LOGS.poll( 5, TimeUnit.SECONDS ) )
                    if ( y_l.contains( _txt ) )
                         return;
               fail( "no log: " + _txt );
          }

          /** The next message of device _imei on standard output */
          JSONObject Mensaje( String _imei ) throws Exception {
               // Messages of other IMEIs are dropped, so tests that share the gateway must each
               // use their own IMEI.
               for ( String y_l = SALIDA.poll( 5, TimeUnit.SECONDS ); y_l != null; y_l = SALIDA.poll( 5, TimeUnit.SECONDS ) )
                    if ( new JSONObject( y_l ).getLong( "vid" ) == Long.parseLong( _imei ) )
                         return new JSONObject( y_l );
               return fail( "no message" );
          }

          Socket Tracker( String... _tramas ) throws Exception {
               Socket y_t = new Socket( "127.0.0.1", PUERTO );
               // Five seconds is longer than ttl 2, so an idle gateway closes the socket before
               // the test gives up.
               y_t.setSoTimeout( 5000 );
               for ( String y_tr : _tramas )
                    Enviar( y_t, y_tr );
               return y_t;
          }

          void Orden( String _lin ) throws Exception {
               // Writes one command line to the gateway's standard input, flushed so Ordenes reads
               // it at once.
               PROC.getOutputStream().write( ( _lin + "\n" ).getBytes( StandardCharsets.US_ASCII ) );
               PROC.getOutputStream().flush();
          }

          @Override
          public void close() {
               PROC.destroy();
          }
     }

     static String Trama( String _imei, int _tipo, int _tango, String _cuerpo ) {
          // The IMEI must be 16 hex digits to fill the header.
          return String.format( "2525%02X%04X%04X%s", _tipo, 15 + _cuerpo.length() / 2, _tango, _imei ) + _cuerpo;
     }

     static void Enviar( Socket _t, String _hex ) throws Exception {
          _t.getOutputStream().write( HEX.parseHex( _hex ) );
     }

     static String Recibir( Socket _t, int _n ) throws Exception {
          return HEX.formatHex( _t.getInputStream().readNBytes( _n ) );
     }

     @BeforeAll
     static void Arrancar() throws Exception {
          // The shared gateway, which must accept pi as a protocol name.
          G = new C_Gateway( "pi", "false" );
          // Tests start only once the gateway has logged its port.
          G.Log( "escuchando en el puerto " + G.PUERTO );
     }

     @AfterAll
     static void Parar() {
          G.close();
     }

     @Test
     void protocoloDesconocidoRechazado() throws Exception {
          // With an unknown protocol, main throws before opening the port, so the process ends by
          // itself with a nonzero exit code.
          try ( C_Gateway y_g = new C_Gateway( "XYZ", "false" ) ) {
               assertTrue( y_g.PROC.waitFor( 10, TimeUnit.SECONDS ) );
               assertNotEquals( 0, y_g.PROC.exitValue() );
               y_g.Log( "PROTOCOLO INVALIDO: XYZ" );
          }
     }

     @Test
     void sesionConAck() throws Exception {
          String y_imei = "0863586032810003";
          try ( Socket y_t = G.Tracker( Trama( y_imei, 0x01, 1, "" ) ) ) {
               // An empty-body frame is exactly 15 bytes, so its ACK equals the frame.
               assertEquals( Trama( y_imei, 0x01, 1, "" ), Recibir( y_t, 15 ) );
               JSONObject y_m = G.Mensaje( y_imei );
               assertEquals( 1, y_m.getInt( "tipo" ) );
               // pi was configured, and the message reports PIONEER.
               assertEquals( "PIONEER", y_m.getString( "proto" ) );
          }
     }

     @Test
     void unaLineaJsonPorTrama() throws Exception {
          String y_imei = "0863586032810004";
          // Two frames sent on one connection give one message each, in order.
          try ( Socket y_t = G.Tracker( Trama( y_imei, 0x01, 1, "" ), Trama( y_imei, 0x05, 2, POS ) ) ) {
               assertEquals( 1, G.Mensaje( y_imei ).getInt( "consec" ) );
               JSONObject y_m = G.Mensaje( y_imei );
               assertEquals( 2, y_m.getInt( "consec" ) );
               assertEquals( 1629775322L, y_m.getLong( "mux_time" ) );
               assertEquals( 180, y_m.getJSONObject( "gnss" ).getInt( "azm" ) );
          }
     }

     @Test
     void duplicadoEntreConexiones() throws Exception {
          String y_imei = "0863586032810005";
          Socket y_t = G.Tracker( Trama( y_imei, 0x05, 2, POS ) );
          G.Mensaje( y_imei );
          // Waiting for the disconnect log makes sure the first session is over before the second
          // connection opens.
          y_t.close();
          G.Log( "Vid: " + Long.parseLong( y_imei ) + " desconectado" );
          try ( Socket y_t2 = G.Tracker( Trama( y_imei, 0x05, 2, POS ) ) ) {
               // The gateway keeps the previous csum per vid, so the same frame on a new
               // connection counts as a duplicate.
               assertEquals( "duplicado", G.Mensaje( y_imei ).getString( "mensaje" ) );
          }
     }

     @Test
     void tramasErroneas() throws Exception {
          String y_imei = "0863586032810006";
          try ( Socket y_t = G.Tracker( Trama( y_imei, 0x01, 1, "" ) ) ) {
               G.Mensaje( y_imei );
               Recibir( y_t, 15 );
               // error is 2 here, so two bad frames in a row close the connection.
               for ( int y_i = 0; y_i < 2; y_i++ ) {
                    Enviar( y_t, "2727" + Trama( y_imei, 0x01, 2, "" ).substring( 4 ) );
                    assertEquals( -9, G.Mensaje( y_imei ).getInt( "tipo" ) );
               }
               assertEquals( -1, y_t.getInputStream().read() );
          }
     }

     @Test
     void timeOutYDesconexion() throws Exception {
          String y_imei = "0863586032810007";
          try ( Socket y_t = G.Tracker( Trama( y_imei, 0x01, 1, "" ) ) ) {
               // Nothing more is sent after the ACK, so the gateway closes the socket once the
               // 2-second ttl passes.
               Recibir( y_t, 15 );
               assertEquals( -1, y_t.getInputStream().read() );
               G.Log( "Vid: " + Long.parseLong( y_imei ) + " desconectado" );
          }
     }

     @Test
     void reconexion() throws Exception {
          String y_imei = "0863586032810008";
          try ( Socket y_t = G.Tracker( Trama( y_imei, 0x01, 1, "" ) ) ) {
               assertEquals( 1, G.Mensaje( y_imei ).getInt( "consec" ) );
               Recibir( y_t, 15 );
               // A second connection for the same IMEI while the first is still open.
               try ( Socket y_t2 = G.Tracker( Trama( y_imei, 0x05, 2, POS ) ) ) {
                    // The old socket is closed once the new one takes over the session.
                    assertEquals( -1, y_t.getInputStream().read() );
                    // The ACK of the type 05 frame is its 15-byte header, which Trama reproduces
                    // with an empty body.
                    assertEquals( Trama( y_imei, 0x05, 2, "" ), Recibir( y_t2, 15 ) );
                    // consec continues from the first connection.
                    assertEquals( 2, G.Mensaje( y_imei ).getInt( "consec" ) );
               }
          }
     }

     @Test
     void ota() throws Exception {
          String y_imei = "0863586032810009";
          // Tango 7, which the OTA frame repeats.
          try ( Socket y_t = G.Tracker( Trama( y_imei, 0x01, 7, "" ) ) ) {
               Recibir( y_t, 15 );
               G.Mensaje( y_imei );
               G.Orden( Long.parseLong( y_imei ) + " t1 AT#RESET" );
               // The OTA frame is type 81 with length 16 plus 8 command bytes (24, written 0018),
               // then tango 0007, the IMEI, one byte 01 and the command in ASCII.
               assertEquals( String.format( "252581001800070%s01", y_imei.substring( 1 ) ) + HEX.formatHex( "AT#RESET".getBytes() ), Recibir( y_t, 24 ) );
               JSONObject y_m = G.Mensaje( y_imei );
               // The sent OTA is also reported as a message, and the test expects type -1.
               assertEquals( -1, y_m.getInt( "tipo" ) );
               assertEquals( "AT#RESET", y_m.getString( "ota" ) );
               // A command this short is refused.
               G.Orden( Long.parseLong( y_imei ) + " t2 AB" );
               G.Log( "OTA rechazada" );
               // vid 1 has no runner, so the command is refused.
               G.Orden( "1 t3 AT#RESET" );
               G.Log( "OTA rechazada" );
          }
     }

     @Test
     void apagadoConSigterm() throws Exception {
          try ( C_Gateway y_g = new C_Gateway( "PIONEER", "false" ) ) {
               y_g.Log( "escuchando" );
               Socket y_t = y_g.Tracker( Trama( "0863586032810010", 0x01, 1, "" ) );
               Recibir( y_t, 15 );
               // SIGTERM, as Process.destroy sends, but the gateway's output stays readable
               y_g.PROC.toHandle().destroy();
               // The hook stops the runners, which closes the tracker socket.
               assertEquals( -1, y_t.getInputStream().read() );
               // The process ends by itself after the hook has run.
               assertTrue( y_g.PROC.waitFor( 10, TimeUnit.SECONDS ) );
               // The hook's last log line is still collected.
               y_g.Log( "Servidor cerrado" );
          }
     }

     @Test
     void ackDeTodosLosTiposConAckTrue() throws Exception {
          try ( C_Gateway y_g = new C_Gateway( "PIONEER", "true" ) ) {
               y_g.Log( "escuchando" );
               // type 11 needs no ACK unless the setting asks for every type
               try ( Socket y_t = y_g.Tracker( Trama( "0863586032810011", 0x11, 1, "210824032202" ) ) ) {
                    // With ack=true, type 11 gets the same 15-byte ACK as the other types.
                    assertEquals( Trama( "0863586032810011", 0x11, 1, "" ), Recibir( y_t, 15 ) );
               }
          }
     }
}
