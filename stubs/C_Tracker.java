/*
 * Stand-in for a TOPFLY tracker, the device that these machines lack; it is no part of the gateway.
 * java stubs/C_Tracker.java HOST PORT: connects, sends each line of its standard input (hex text)
 * as one frame, prints as hex each block that the gateway sends back (ACKs, OTA frames), and after
 * its last line keeps printing until the gateway closes the connection.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HexFormat;

public class C_Tracker {

     public static void main( String[] _args ) throws Exception {

          Socket y_soc = new Socket( _args[ 0 ], Integer.parseInt( _args[ 1 ] ) );
          Thread y_lector = new Thread( () -> {
               try {
                    InputStream y_entt = y_soc.getInputStream();
                    byte[] y_b = new byte[ 4096 ];
                    for ( int y_n = y_entt.read( y_b ); y_n > 0; y_n = y_entt.read( y_b ) )
                         System.out.println( "<< " + HexFormat.of().withUpperCase().formatHex( y_b, 0, y_n ) );
               }
               catch ( IOException ex ) {
                    System.out.println( "<< " + ex.getMessage() );
               }
               System.out.println( "-- conexion cerrada" );
          } );
          y_lector.start();
          OutputStream y_salt = y_soc.getOutputStream();
          BufferedReader y_ent = new BufferedReader( new InputStreamReader( System.in ) );
          for ( String y_lin = y_ent.readLine(); y_lin != null; y_lin = y_ent.readLine() ) {
               y_lin = y_lin.replaceAll( "\\s", "" );
               if ( y_lin.isEmpty() )
                    continue;
               y_salt.write( HexFormat.of().parseHex( y_lin ) );
               y_salt.flush();
          }
          y_lector.join();
     }
}
