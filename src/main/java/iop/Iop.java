/*
 * Starts the gateway. It loads the settings file named by the first argument (or iop.properties),
 * checks the protocol name and listens on the configured port. Each accepted socket gets a pool
 * thread that reads its first frame and either hands it to the live R_Runners for that vid or
 * builds a new runner, which is registered in RUNNERS and run on the pool. Runners put JSON text
 * into BUFFER and vids into DESCONECTADOS, and two endless pool threads print these to standard
 * output and the log. A third thread turns standard-input lines into OTA commands, and a shutdown
 * hook stops the runners and closes the listening socket.
 */
package iop;

import connections.R_Runners;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

import protocol.C_Protocolo;
import protocol.C_ProtocoloTOPFLY_IO;

/**
 * Gateway IoP para trackers TOPFLY: lee la configuracion, acepta los devices y entrega cada uno a
 * un R_Runners. Mensajes JSON a la salida estandar, logs a la salida de error.
 */
public class Iop {

     /**
      * Set in main before any socket is accepted; the runner tests assign it directly instead.
      */
     public static C_Configuracion CONF;
     /**
      * 0 PIONEER, 1 TLP-2, 2 KNIGHT; lo fija C_Protocolo y queda invalido (-1) con un nombre desconocido
      */
     public static int S_PROTO = -1;

     private static final Logger LOG = C_Logger.getLogger( Iop.class );
     private static final ExecutorService HILOS = Executors.newCachedThreadPool();
     /**
      * Holds up to 1000 pending output lines between the runners and the printing thread.
      */
     private static final ArrayBlockingQueue<String> BUFFER = new ArrayBlockingQueue<>( 1000 );
     private static final BlockingQueue<Long> DESCONECTADOS = new LinkedBlockingQueue<>();
     /**
      * The live runner of each vid, looked up by Conectar to route a reconnection and by Ordenes
      * to send an OTA.
      */
     private static final Map<Long, R_Runners> RUNNERS = new ConcurrentHashMap<>();
     /**
      * consec y csumprevio de cada vid, se conservan entre sus conexiones
      */
     private static final Map<Long, AtomicInteger[]> CONTADORES = new ConcurrentHashMap<>();

     public static void main( String[] _args ) throws Exception {

          CONF = new C_Configuracion( _args.length > 0 ? _args[ 0 ] : "iop.properties" );
          // Building C_Protocolo sets S_PROTO as a side effect. It must therefore run before the
          // check below and before any C_ProtocoloTOPFLY_IO is built, since that class picks its
          // header byte from S_PROTO.
          C_Protocolo y_proto = new C_Protocolo( CONF.getProtocolo() );
          if ( S_PROTO < 0 )
               throw new IllegalArgumentException( y_proto.getProtocolo() + ": " + CONF.getProtocolo() );
          // Keeps the name C_Protocolo reports in place of the configured text; the tests
          // configure pi and expect PIONEER in the messages.
          CONF.setProtocolo( y_proto.getProtocolo() );
          ServerSocket y_serv = new ServerSocket( CONF.getPuerto() );
          LOG.info( CONF.getNombre() + " " + CONF.getProtocolo() + " escuchando en el puerto " + CONF.getPuerto() );
          // Only consumer of BUFFER: it prints one line per message on standard output.
          HILOS.submit( () -> {
               while ( true )
                    System.out.println( BUFFER.take() );
          } );
          HILOS.submit( () -> {
               while ( true )
                    LOG.info( "Vid: " + DESCONECTADOS.take() + " desconectado" );
          } );
          // Returning null makes the lambda a Callable, so Ordenes may throw IOException; the same
          // holds for Conectar below.
          HILOS.submit( () -> {
               Ordenes();
               return null;
          } );
          // Closing the server socket makes the blocked accept throw, which ends the accept loop
          // through its catch.
          Runtime.getRuntime().addShutdownHook( new Thread( () -> {
               R_Runners.S_FINAL = true;
               RUNNERS.values().forEach( R_Runners::Apagar );
               try {
                    y_serv.close();
                    LOG.info( "Servidor cerrado" );
               }
               catch ( IOException ex ) {
                    LOG.error( "Cierre del servidor: " + ex.getMessage() );
               }
          } ) );
          try {
               while ( true ) {
                    Socket y_soc = y_serv.accept();
                    // Each connection is set up off the accept thread, so a slow first frame does
                    // not hold back new connections.
                    HILOS.submit( () -> {
                         Conectar( y_soc );
                         return null;
                    } );
               }
          }
          catch ( IOException ex ) {
               LOG.info( "Fin del servidor: " + ex.getMessage() );
          }
     }

     /**
      * Lee la primera trama del device: su vid reconecta la sesion en curso o inicia una nueva
      */
     private static void Conectar( Socket _soc ) throws IOException {

          try {
               // The first frame must arrive within ttl seconds; on time out Leer returns a
               // negative code and the socket is closed below.
               _soc.setSoTimeout( CONF.getTTL() * 1000 );
               String y_ip = _soc.getInetAddress().getHostAddress();
               BufferedInputStream y_entt = new BufferedInputStream( _soc.getInputStream() );
               BufferedOutputStream y_salt = new BufferedOutputStream( _soc.getOutputStream() );
               // Built with no ack list because only Leer and the getters are used here.
               C_ProtocoloTOPFLY_IO y_io = new C_ProtocoloTOPFLY_IO( null );
               StringBuilder y_trama = new StringBuilder();
               if ( y_io.Leer( y_entt, y_trama ) < 0 )
                    throw new IOException( "Primera trama invalida: " + y_trama );
               long y_vid = y_io.getVid();
               R_Runners y_run = RUNNERS.get( y_vid );
               // A live runner for this vid may adopt the new socket; if there is none, or
               // Reconexion returns false, a fresh runner is built.
               if ( y_run != null && y_run.Reconexion( _soc, y_entt, y_salt, y_ip, y_io.getTipo(), y_io.getTango(), y_io.getCsum(), y_trama.toString() ) )
                    return;
               // The counters are created once per vid and shared by every later runner of that
               // vid. This lets consec keep counting, and a frame repeated on a new connection is
               // still found to be a duplicate.
               AtomicInteger[] y_cont = CONTADORES.computeIfAbsent( y_vid, k -> new AtomicInteger[] { new AtomicInteger(), new AtomicInteger() } );
               y_run = new R_Runners( BUFFER, DESCONECTADOS );
               y_run.Proceder( y_vid, _soc, y_entt, y_salt, y_ip, y_io.getTipo(), y_io.getTango(), y_io.getCsum(), y_trama.toString(), y_cont[ 0 ], y_cont[ 1 ] );
               // The runner is registered only after Proceder has taken the first frame, and it is
               // started after that; put replaces any earlier runner for the vid.
               RUNNERS.put( y_vid, y_run );
               HILOS.execute( y_run );
          }
          catch ( Exception ex ) {
               LOG.info( "Conexion de " + _soc.getInetAddress().getHostAddress() + " cerrada: " + ex.getMessage() );
               _soc.close();
          }
     }

     /**
      * Cada linea de la entrada estandar "<vid> <tag> <comando>" envia una OTA al device
      */
     private static void Ordenes() throws IOException {

          BufferedReader y_ent = new BufferedReader( new InputStreamReader( System.in ) );
          for ( String y_lin = y_ent.readLine(); y_lin != null; y_lin = y_ent.readLine() ) {
               // Splitting into at most three fields keeps spaces in the command: "123 t1 AT X"
               // gives vid 123, tag t1 and command "AT X".
               String[] y_p = y_lin.trim().split( "\\s+", 3 );
               // Eighteen digits always fit a long, so Long.valueOf cannot overflow; any other
               // line finds no runner.
               R_Runners y_run = ( y_p.length == 3 && y_p[ 0 ].matches( "\\d{1,18}" ) ? RUNNERS.get( Long.valueOf( y_p[ 0 ] ) ) : null );
               // SendOTA takes the command before the tag.
               if ( y_run == null || !y_run.SendOTA( y_p[ 2 ], y_p[ 1 ] ) )
                    LOG.warn( "OTA rechazada (vid desconocido, desconectado o comando corto): " + y_lin );
          }
     }
}
