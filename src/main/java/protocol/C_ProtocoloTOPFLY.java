/*
 * Works out, from the shared index Iop.S_PROTO, which frame types need an acknowledgement and
 * which JSON layout goes with each frame type. Each table is an enum whose constant names end in
 * the frame type as two hex digits, and getNeedACK and getHaveGNSS parse that suffix into a byte
 * key. Index 0 uses the 0x25 tables, while 1 and 2 share the 0x27 tables, and any other index
 * gives an empty result.
 */
package protocol;

import iop.Iop;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class C_ProtocoloTOPFLY {

     public final static int OTA        = -1;
     public final static int LINK_OUT   = -2;
     public final static int TRAMA_ERROR= -3;
     public final static int DUPLICADO  = -4;
     public final static int TTL_OUT    = -5;

     /**
      * Lists the PIONEER frame types with whether each is acknowledged; the flag is final and
      * computed once when the enum class initializes, so a later change to Iop.CONF is not seen.
      */
     private enum ACKS25 {
          x25x25x01( true ), x25x25x03( true ), x25x25x05( true ), x25x25x06( true ), x25x25x07( true ), x25x25x10(
               true ), x25x25x11(false), x25x25x12(true), x25x25x13( false ), x25x25x14( true ), x25x25x15(
                    true ), x25x25x81( false );

          private final boolean e_ack;

          private ACKS25( boolean _ack ) {

               // when the configuration requests it, every frame type is acknowledged
               if ( !_ack && Iop.CONF.getACK() ) {
                    e_ack = true;
               }
               else {
                    e_ack = _ack;
               }
          }
     };

     /**
      * Uses the same scheme as ACKS25 for the TLP-2 and KNIGHT frame types, including the
      * configuration override.
      */
     private enum ACKS27 {
          x27x27x01( true ), x27x27x02( false ), x27x27x03( true ), x27x27x04( true ), x27x27x05(
               false ), x27x27x10( true ), x27x27x12( true ), x27x27x17( true ), x27x27x26( true ), x27x27x31(
                    false ), x27x27x81( false );

          private final boolean e_ack;

          private ACKS27(boolean _ack){
               
               if ( !_ack && Iop.CONF.getACK() ){
                    e_ack = true;
               }
               else {
                    e_ack = _ack;
               }
          }
     };
     
     /**
      * Holds, for each frame type, a JSON text with a gnss flag and numbered fields; the keys are
      * unquoted, which the org.json parser accepts.
      */
     private enum GNSS25 {
          x25x25x01("{gnss:false}"),
          x25x25x03("{gnss:false}"),
          x25x25x05("{gnss:true,  time:17, razon:16, coo:23}"),
          x25x25x06("{gnss:true,  time:17, razon:16, lbs:23, coo:29}"),
          x25x25x07("{gnss:true,  time:17, razon:16, lbs:23, coo:29}"),
          x25x25x10("{gnss:true,  time:16, razon:24, suceso:[2, 3], lbs:33, coo:34}"),
          x25x25x11("{gnss:false, time:16}"),
          x25x25x12("{gnss:true,  time:16, razon:41, lbs:23, coo:24}"),
          x25x25x13("{gnss:true,  time:53, lbs:25, coo:59}"),
          x25x25x14("{gnss:true,  time:53, razon:46, lbs:25, coo:59}"),
          x25x25x15("{gnss:false}"),
          x25x25x81("{gnss:false}");

          private final String e_gnss;

          private GNSS25( String _gnss ) {

               this.e_gnss = _gnss;
          }

          /**
           * Parses the text again on each call, so callers receive a separate object they may
           * modify without touching the table.
           */
          public JSONObject getJSON() {

               return new JSONObject( this.e_gnss );
          }
     };
     
     /**
      * Lists 0x62 and 0x64, which ACKS27 does not, so those types get a layout but are never
      * reported as needing an acknowledgement.
      */
     private enum GNSS27 {
          x27x27x01("{gnss:false}"),
          x27x27x02("{gnss:true,  time:18, lbs:16, coo:24}"),
          x27x27x03("{gnss:false}"),
          x27x27x04("{gnss:true,  time:18, razon:17, lbs:16, coo:24}"),
          x27x27x05("{gnss:false, time:16}"),
          x27x27x10("{gnss:true,  time:16, razon:24, suceso:[2, 3], lbs:33, coo:34}"),
          x27x27x12("{gnss:true,  time:16, razon:41, lbs:23, coo:24}"),
          x27x27x17("{gnss:true,  time:16, razon:39, lbs:22, coo:23}"),
          x27x27x26("{gnss:false, time:16}"),
          x27x27x31("{gnss:false}"),
          x27x27x62("{gnss:false, time:18, gps:66, coo:104}"), 
          x27x27x64("{gnss:false, time:18, gps:66, razon:64, coo:104}"),
          x27x27x81("{gnss:false}");

          private final String e_gnss;

          private GNSS27( String _gnss ) {

               this.e_gnss = _gnss;
          }

          public JSONObject getJSON() {

               return new JSONObject( this.e_gnss );
          }
     };

     /**
      * Collects the frame types whose flag is set, in enum declaration order; for example, under
      * PIONEER with acknowledgement off in the configuration, 0x11, 0x13 and 0x81 are left out.
      * Any exception gives an empty list instead of propagating.
      */
     public List<Byte> getNeedACK() {

          try {

               List<Byte> y_ack = new ArrayList<Byte>();

               switch ( Iop.S_PROTO ) {

                    case 0 : // PIONEER
                         Arrays.stream( ACKS25.values() ).forEach( ( ACKS25 ack ) -> {

                              if ( ack.e_ack ) {
                                   // the last two hex digits of the constant name are the frame type
                                   // For x25x25x81, "81" parses to 129 and the byte cast makes it
                                   // -127, so types above 0x7F appear as negative bytes.
                                   y_ack.add( ( byte ) Integer.parseInt( ack.name().substring( 7 ), 16 ) );
                              }
                         } );
                         break;
                    case 1 : // TLP-2
                    case 2 : // KNIGHT
                         Arrays.stream( ACKS27.values() ).forEach( ( ACKS27 ack ) -> {

                              if ( ack.e_ack ) {
                                   // For example, "x27x27x10".substring(7) is "10", which parses
                                   // to 16.
                                   y_ack.add( ( byte ) Integer.parseInt( ack.name().substring( 7 ), 16 ) );
                              }
                         } );
                         break;
               }

               return y_ack;
          }
          catch ( Exception ex ) {
               return new ArrayList<Byte>();
          }
     }
     
     /**
      * Maps every constant of the selected table to its parsed JSON, keyed like getNeedACK, so
      * 0x81 is stored under -127 and lookups must use the same signed byte. A malformed JSON text
      * makes the whole call return an empty map.
      */
     public Map<Byte, JSONObject> getHaveGNSS() {

          try {

               Map<Byte, JSONObject> y_gnss = new HashMap<>();

               switch ( Iop.S_PROTO ) {

                    case 0 : // PIONEER
                         Arrays.stream( GNSS25.values() ).forEach( ( GNSS25 gnss ) -> {

                              y_gnss.put( ( byte ) Integer.parseInt( gnss.name().substring( 7 ), 16 ), gnss.getJSON() );
                         } );
                         break;

                    case 1 : // TLP-2
                    case 2 : // KNIGHT
                         Arrays.stream( GNSS27.values() ).forEach( ( GNSS27 gnss ) -> {

                              y_gnss.put( ( byte ) Integer.parseInt( gnss.name().substring( 7 ), 16 ), gnss.getJSON() );
                         } );
                         break;
               }

               return y_gnss;
          }
          catch ( Exception ex ) {
               return new HashMap<Byte, JSONObject>();
          }
     }

}
