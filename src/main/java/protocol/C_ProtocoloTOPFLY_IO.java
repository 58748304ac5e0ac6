package protocol;

import iop.Iop;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;

/**
 * E/S de tramas TOPFLY de un device: lectura, ACK, duplicados y envio de OTA. Los resultados son
 * las constantes de C_ProtocoloTOPFLY o el tipo de trama (0 a 255).
 */
public class C_ProtocoloTOPFLY_IO {

     private static final HexFormat HEX = HexFormat.of().withUpperCase();

     /**
      * 25 25 en PIONEER, 27 27 en TLP-2 y KNIGHT
      */
     private final byte CAB = ( byte ) ( Iop.S_PROTO == 0 ? 0x25 : 0x27 );
     private final List<Byte> NEEDACK;

     private BufferedInputStream x_entt;
     private BufferedOutputStream x_salt;
     private AtomicInteger x_csumprevio;
     private String x_imei = "";
     private byte x_tipo;
     private int x_tango;
     private int x_csum;

     public C_ProtocoloTOPFLY_IO( List<Byte> _needAck ) {

          this.NEEDACK = _needAck;
     }

     /**
      * Lee una trama completa y la deja en _trama como hex. Con cabecera o longitud erronea _trama
      * guarda los bytes leidos; en fin de stream, stream cerrado o time out _trama no cambia.
      */
     public int Leer( BufferedInputStream _entt, StringBuilder _trama ) {

          try {
               byte[] y_b = _entt.readNBytes( 5 );
               if ( y_b.length < 5 )
                    return C_ProtocoloTOPFLY.LINK_OUT;
               int y_lon = ( ( y_b[ 3 ] & 0xFF ) << 8 ) | ( y_b[ 4 ] & 0xFF );
               if ( y_b[ 0 ] != this.CAB || y_b[ 1 ] != this.CAB || y_lon < 15 ) {
                    _trama.setLength( 0 );
                    _trama.append( HEX.formatHex( y_b ) ).append( HEX.formatHex( _entt.readNBytes( _entt.available() ) ) );
                    return C_ProtocoloTOPFLY.TRAMA_ERROR;
               }
               y_b = Arrays.copyOf( y_b, y_lon );
               if ( _entt.readNBytes( y_b, 5, y_lon - 5 ) < y_lon - 5 )
                    return C_ProtocoloTOPFLY.LINK_OUT;
               _trama.setLength( 0 );
               _trama.append( HEX.formatHex( y_b ) );
               this.x_tipo = y_b[ 2 ];
               this.x_tango = ( ( y_b[ 5 ] & 0xFF ) << 8 ) | ( y_b[ 6 ] & 0xFF );
               this.x_imei = _trama.substring( 14, 30 );
               CRC32 y_crc = new CRC32();
               y_crc.update( y_b );
               this.x_csum = ( int ) y_crc.getValue();
               return this.x_tipo & 0xFF;
          }
          catch ( SocketTimeoutException ex ) {
               return C_ProtocoloTOPFLY.TTL_OUT;
          }
          catch ( IOException ex ) {
               return C_ProtocoloTOPFLY.LINK_OUT;
          }
     }

     /**
      * Primera trama de una conexion, ya leida con Leer
      */
     public int Iniciar( long _vid, BufferedInputStream _entt, BufferedOutputStream _salt, int _tipo, int _tango, int _csum, AtomicInteger _csumprevio ) {

          this.x_imei = String.format( "%016d", _vid );
          this.x_csumprevio = _csumprevio;
          return this.Reactivar( _entt, _salt, _tipo, _tango, _csum );
     }

     /**
      * Primera trama de la nueva conexion del mismo device (Reconexion)
      */
     public int Reactivar( BufferedInputStream _entt, BufferedOutputStream _salt, int _tipo, int _tango, int _csum ) {

          this.x_entt = _entt;
          this.x_salt = _salt;
          this.x_tipo = ( byte ) _tipo;
          this.x_tango = _tango;
          this.x_csum = _csum;
          return this.Recibido();
     }

     public int getTramas( StringBuilder _trama ) {

          int y_res = this.Leer( this.x_entt, _trama );
          return ( y_res < 0 ? y_res : this.Recibido() );
     }

     /**
      * ACK si el tipo lo requiere (duplicados incluidos), luego deteccion de duplicado por csum
      */
     private int Recibido() {

          if ( this.NEEDACK.contains( this.x_tipo ) )
               this.Enviar( this.Cabeza( this.x_tipo, 15 ).array() );
          if ( this.x_csumprevio.getAndSet( this.x_csum ) == this.x_csum )
               return C_ProtocoloTOPFLY.DUPLICADO;
          return this.x_tipo & 0xFF;
     }

     /**
      * Cabecera, tipo, longitud, serie (tango) e IMEI: los primeros 15 bytes de una trama
      */
     private ByteBuffer Cabeza( int _tipo, int _lon ) {

          return ByteBuffer.allocate( _lon ).put( this.CAB ).put( this.CAB ).put( ( byte ) _tipo ).putShort( ( short ) _lon )
               .putShort( ( short ) this.x_tango ).put( HEX.parseHex( this.x_imei ) );
     }

     public boolean setEnviaOTA( String _ota ) {

          byte[] y_ota = _ota.getBytes( StandardCharsets.US_ASCII );
          return this.Enviar( this.Cabeza( 0x81, 16 + y_ota.length ).put( ( byte ) 0x01 ).put( y_ota ).array() );
     }

     private synchronized boolean Enviar( byte[] _b ) {

          try {
               this.x_salt.write( _b );
               this.x_salt.flush();
               return true;
          }
          catch ( IOException ex ) {
               return false;
          }
     }

     public void Cerrar() throws IOException {

          this.x_salt.close();
          this.x_entt.close();
     }

     public byte getTipo() {

          return this.x_tipo;
     }

     public int getTango() {

          return this.x_tango;
     }

     public int getCsum() {

          return this.x_csum;
     }

     /**
      * El IMEI de la trama como numero
      */
     public long getVid() {

          return Long.parseLong( this.x_imei );
     }
}
