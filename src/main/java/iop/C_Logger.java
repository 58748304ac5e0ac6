package iop;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logger de cada clase; slf4j-simple escribe en la salida de error
 */
public final class C_Logger {

     public static Logger getLogger( Class<?> _clase ) {

          return LoggerFactory.getLogger( _clase );
     }
}
