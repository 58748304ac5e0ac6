package iop;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Configuracion del servidor, leida de un archivo de propiedades (iop.properties)
 */
public class C_Configuracion {

     private final Properties x_prop = new Properties();

     public C_Configuracion( String _archivo ) throws IOException {

          try ( FileInputStream y_arch = new FileInputStream( _archivo ) ) {
               this.x_prop.load( y_arch );
          }
     }

     public String getNombre() {

          return this.x_prop.getProperty( "nombre" );
     }

     public String getProtocolo() {

          return this.x_prop.getProperty( "protocolo" );
     }

     public void setProtocolo( String _p ) {

          this.x_prop.setProperty( "protocolo", _p );
     }

     public int getPuerto() {

          return Integer.parseInt( this.x_prop.getProperty( "puerto" ) );
     }

     /**
      * Segundos de inactividad antes de cerrar la conexion de un device
      */
     public int getTTL() {

          return Integer.parseInt( this.x_prop.getProperty( "ttl" ) );
     }

     /**
      * Tramas erroneas seguidas antes de cerrar la conexion
      */
     public int getMonitorError() {

          return Integer.parseInt( this.x_prop.getProperty( "error" ) );
     }

     /**
      * true: se confirma (ACK) todo tipo de trama
      */
     public boolean getACK() {

          return Boolean.parseBoolean( this.x_prop.getProperty( "ack" ) );
     }
}
