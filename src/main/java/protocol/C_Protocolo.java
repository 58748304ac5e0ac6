/*
 * Sets the shared protocol index Iop.S_PROTO from a protocol name and turns that index back into
 * its canonical name, so every class that reads Iop.S_PROTO sees the choice made here.
 */
package protocol;

import iop.Iop;

public class C_Protocolo {

     private String[] PROTO = {
          "PIONEER", "TLP-2", "KNIGHT" };

     public C_Protocolo( String _p ) {

          if ( _p == null )
               return;

          // Trimming and uppercasing make matching ignore case and surrounding spaces, so " kn "
          // selects 2; null and unknown names leave the index untouched.
          switch ( _p.trim().toUpperCase() ) {

               case "PI" :
               case "PIONNER" :
               case "PIONEER" :
                    Iop.S_PROTO = 0;
                    break;
               case "TLP2" :
               case "TLP-2" :
                    Iop.S_PROTO = 1;
                    break;
               case "K" :
               case "KN" :
               case "KNIGHT" :
                    Iop.S_PROTO = 2;
                    break;
               default :
                    return ;
          }

     }

     public String getProtocolo() {

          // Checks both ends of PROTO before indexing it.
          if ( Iop.S_PROTO < 0 )
               return "PROTOCOLO INVALIDO";

          if ( Iop.S_PROTO >= this.PROTO.length )
               return "PROTOCOLO INVALIDO";

          return this.PROTO[ Iop.S_PROTO ];
     }

}
