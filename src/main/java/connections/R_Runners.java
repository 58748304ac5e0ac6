/*
 * Runs the read loop for one connected tracking device on its own thread, turning each frame that
 * the protocol object reads into queued records for the buffer held by the base class. Proceder
 * loads the socket, the streams, the first frame and the first result code. run then dispatches on
 * that code, reads the next frame into TRAMA and repeats until a disconnect, a timeout, too many
 * bad frames in a row or the global stop flag. For frames with content, FechaUnix derives the
 * record type and time, and procesaTipo uses a per-type JSON field table to choose one of four
 * record shapes. Reconexion, called from another thread, swaps in new streams and hands the new
 * result code to the loop through a synchronous queue, and the vehicle id goes on the disconnected
 * queue when the loop ends.
 */
package connections;

import iop.C_Logger;
import iop.Iop;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.AbstractQueue;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

import protocol.C_ProtocoloTOPFLY;
import protocol.C_ProtocoloTOPFLY_IO;

/**
 * TRAMA, z_vid, z_ip, z_tipo, z_tim and the Encolar methods come from the base class, which
 * receives the shared buffer in the constructor.
 */
public final class R_Runners extends A_QueuesAdmin implements Runnable
{
    //******************************** Variables Globales *****************************
    //******************************** R_Runners **************************************
    private final Logger LOG = C_Logger.getLogger(R_Runners.class);
    /**
     * Global stop flag shared by every runner; each loop turn and each one-second wait in Colision
     * checks it.
     */
    public static volatile boolean S_FINAL = false; 
    /**
     * Zero-capacity handoff: an offer from Reconexion succeeds only while the run thread is
     * blocked in Colision's poll.
     */
    private final BlockingQueue<Integer> COLIX = new SynchronousQueue<>(); //Integer
    //******************************** Servidor
    private final BlockingQueue<Long> DESCONECTADOS;
    //******************************** Protocolo
    private final C_ProtocoloTOPFLY_IO PROTO;  
    /**
     * Number of bad frames in a row that ends the session; the counter resets on any duplicate or
     * good frame.
     */
    private final int TERR; //Limite de tramas erroneas
    /**
     * Field table keyed by frame type byte; an entry may hold 1-based field positions under time,
     * razon, lbs, gps and coo, a gnss flag and a suceso array of reason codes.
     */
    private final Map<Byte, JSONObject> TIPOS;
    //******************************** Decoder
    private final StringBuilder SUBC = new StringBuilder();
    //******************************** Procesa
    private volatile boolean x_apagar = false;
    /**
     * Set by Reconexion so the run thread waits for the new result code before it dispatches
     * again.
     */
    private volatile boolean x_coli = false;
    /**
     * Last code from the protocol: one of its status constants, or any other value for a frame
     * with content.
     */
    private volatile int x_res = 0;
    private volatile boolean x_run = false;
    private JSONObject x_gnss;
    private Socket x_soc;
    /**
     * Fix tag for the current frame, built from none, lbs, valid or invalid and passed with every
     * content record.
     */
    private StringBuilder x_fix = new StringBuilder(); 
    /**
     * Reason of the current frame: -1 when the type has no reason field, 0 when the field is not
     * numeric or the coordinates were rejected.
     */
    private int x_razon = 0; 
    /**
     * Character offset of the last field looked up by Posicion; each reader calls Posicion right
     * before using it, because every call overwrites it.
     */
    private int x_g = 0;
    private float x_alt = 0.0f;
    private float x_lat = 0.0f;
    private float x_lon = 0.0f;
    private float x_vel = 0.0f;
    private int x_azm = 0;
    private byte x_tipo;

    /**
     * Builds its own protocol reader from the ACK set of a protocol description and keeps that
     * description's type table; TERR comes from the global configuration.
     */
    public R_Runners(AbstractQueue<String> _buffer, BlockingQueue<Long> _descon)
    {
        super(_buffer);        
        DESCONECTADOS = _descon;
        this.TERR = Iop.CONF.getMonitorError();
        C_ProtocoloTOPFLY y_proto=new C_ProtocoloTOPFLY();
        PROTO = new C_ProtocoloTOPFLY_IO(y_proto.getNeedACK());
        this.TIPOS = y_proto.getHaveGNSS();
    }
    /**
     * Must be called before run starts; the code returned by Iniciar becomes the first code the
     * loop dispatches on, paired with the frame the caller already read.
     */
    public void Proceder(long _vid, Socket _soc, BufferedInputStream _entt, BufferedOutputStream _salt, String _ip, int _tipo, int _tango, int _csum, String _trama, AtomicInteger _consec, AtomicInteger _csumprevio)
    {
        // Clears flags left by an earlier session on this object.
        this.x_apagar = false;
        this.x_coli = false;
        this.x_soc = _soc;
        super.setInicializa(_vid, _ip, _consec);        
        this.x_res=PROTO.Iniciar(_vid, _entt, _salt, _tipo, _tango, _csum, _csumprevio);
        // Replaces any leftover content with the frame already read, so the first loop turn
        // processes it.
        if(super.TRAMA.length()>0) super.TRAMA.delete(0, super.TRAMA.length());
        super.TRAMA.append(_trama);        
    }
    public boolean Reconexion(Socket _soc, BufferedInputStream _entt, BufferedOutputStream _salt, String _ip, int _tipo, int _tango, int _cks, String _trama)
    {
        // Only a live run thread can take the handoff; without one the caller gets false.
        if(!this.x_run) return false;
        try
        {
            this.LOG.info("VId: "+super.z_vid+" Reconexion por IP change: "+super.z_ip+" --> "+_ip);            
            // Raised before the old streams close, so on its next turn the loop calls Colision,
            // which replaces whatever code the read on the closed streams produced.
            this.x_coli = true;
            CierraStreams();
            this.x_soc = _soc;
            super.z_ip = _ip;
            if(super.TRAMA.length()>0) super.TRAMA.delete(0, super.TRAMA.length());
            super.TRAMA.append(_trama);
            // Waits up to 2 seconds for the run thread to take the new result; if it does not, the
            // caller gets false.
            return COLIX.offer(PROTO.Reactivar(_entt, _salt, _tipo, _tango, _cks), 2, TimeUnit.SECONDS);
        } catch (InterruptedException ex)
        {
            this.LOG.error("ReConexion {}", ex.getMessage());            
            return false;
        }        
    }
    /**
     * Rejected while shutting down, on null, on fewer than 5 characters after trimming, or when
     * the protocol refuses it. A failure to queue the notification is only logged, and true is
     * still returned because the protocol accepted the command.
     */
    public boolean SendOTA(String _ota, String _tag)
    {
        if(this.x_apagar) return false;
        if(_ota==null) return false;
        if(_ota.trim().length()<5) return false;
        if(!PROTO.setEnviaOTA(_ota.trim())) return false;
        try
        {
            super.EncolarOta(_ota, _tag);
        } catch (Exception e)
        {
            this.LOG.error("Notificacion de OTA no enviado por saturacion de Buffer");
        }
        return true;
    }
    public void Apagar()
    {
        // Set before closing, so the finally block in run skips a second close and SendOTA refuses
        // new commands.
        this.x_apagar = true;
        CierraStreams();
    }
    /**
     * Synchronized because Apagar, Reconexion and the finally block in run may close from
     * different threads; the protocol streams and the socket are closed in separate try blocks, so
     * a failure in one still lets the other close.
     */
    private synchronized void CierraStreams()
    {
        try
        {   
            this.PROTO.Cerrar();
        } catch (Exception ex)
        {
            LOG.error("IOstream Close {}", ex.getMessage());
        }
        try
        {    
            if(this.x_soc==null) return;
            if(this.x_soc.isClosed()) return;
            this.x_soc.close();
        } catch (IOException e)
        {
            LOG.error("Socket Close {}", e.getMessage());
        
        }
    }
    //********************************************************************************** Procesa
    @Override
    public void run()
    {
        // Tells Reconexion that a thread is consuming the handoff.
        this.x_run = true;
        boolean y_off = false;
        int y_nerr = 0;
        try
        {
            do
            {               
                y_off = false;
                // When Colision returns true (stop flag during the wait), the switch still runs
                // once on the current code, and the break after it ends the loop.
                if(this.x_coli) y_off = Colision();                
                try
                {
                switch(this.x_res)
                {
                    case C_ProtocoloTOPFLY.LINK_OUT: //Desconexion 
                        y_off = true;
                        LOG.info(new StringBuilder("Cliente ").append(z_ip).append(" del Vid: ").append(z_vid).append(" se Desconecto").toString());
                        break;
                    case C_ProtocoloTOPFLY.TRAMA_ERROR: //Trama con error
                        y_nerr++;
                        super.EncolarError();
                        // With TERR 3, the third bad frame in a row ends the session; a TERR of 0
                        // or less ends it on the first.
                        y_off = (y_nerr>=this.TERR);
                        LOG.info(new StringBuilder("Trama Erronea: ").append(y_nerr).append("/").append(this.TERR).append(": ").append(super.TRAMA).toString());                        
                        break;
                    case C_ProtocoloTOPFLY.DUPLICADO: //Se detecto un Duplicado
                        // Duplicates also get their type and time, which the duplicate record
                        // carries.
                        FechaUnix();
                        super.EncolarDuplicado(this.PROTO.getTango());
                        LOG.info(new StringBuilder("Vid: ").append(z_vid).append(" Trama Duplicada: ").append(super.TRAMA).toString());
                        super.TRAMA.delete(0, super.TRAMA.length());
                        y_nerr = 0;                        
                        break;
                    case C_ProtocoloTOPFLY.TTL_OUT: //Detectar Time Out 
                        y_off = true;
                        LOG.info(new StringBuilder("Cliente: ").append(z_ip).append(" del Vid: ").append(z_vid).append(" Inactivo en Time Out (TTL Expiro)").toString());
                        break;
                    default: //Trama con contenido
                        // Reset needed because the fix helpers only append.
                        if(!x_fix.isEmpty()) x_fix.setLength(0);
                        // Must run before procesaTipo, which reads the field table x_gnss that
                        // FechaUnix selects.
                        FechaUnix();          
                        // 0 = neither reason nor position, 1 = reason without a usable position, 2
                        // = position only, 3 = position and reason.
                        switch (this.procesaTipo()) {
                            case 0:
                                super.EncolarOP0(this.PROTO.getTango(), x_fix.toString());
                                break;
                            case 1:
                                super.EncolarOP1(this.PROTO.getTango(), x_fix.toString(), x_razon);
                                break;
                            case 2:
                                super.EncolarOP2(this.PROTO.getTango(), x_fix.toString(), x_lat, x_lon, x_alt, x_vel, x_azm);
                                break;
                            case 3:
                                super.EncolarOP3(this.PROTO.getTango(), x_fix.toString(), x_lat, x_lon, x_alt, x_vel, x_azm, x_razon);
                                break;
                            default:
                                break;
                        }
                        y_nerr = 0;
                        break;
                }
                } catch (Exception e)
                {
                    // A full buffer (or a frame that its table cannot read) loses this message only;
                    // the session goes on.
                    LOG.error("Vid: "+z_vid+" "+e.getMessage());
                }
                // Stops before reading another frame once the session should end.
                if(y_off) break; 
                // An exception from this read skips the inner catch and ends the session through
                // the outer one.
                this.x_res=this.PROTO.getTramas(super.TRAMA);               
            } while(!S_FINAL);
            //Fin del Do-While
        } 
        catch (Exception e) 
        {
            LOG.error(z_vid+"Run IO desconexion "+z_ip+" : "+e.getMessage());
        }
        finally
        {
            // Cleared first so that a later Reconexion returns false.
            this.x_run = false;
            // Skipped when Apagar already closed everything.
            if(!this.x_apagar) CierraStreams();
            super.z_ip = "";
            try
            {
                // Reports the end of the session; put blocks while that queue is full.
                DESCONECTADOS.put(super.z_vid);
            } 
            catch (InterruptedException ex) 
            {
                LOG.error("Secuencia de conexion "+ex.getMessage());
            } 
        }        
    }
    /**
     * Maps the type byte to z_tipo and sets z_tim. Each range 0xN0 to 0xN9 from 0x10 to 0x79 is
     * packed to decimal N*10 to N*10+9, e.g. 0x15 - 0x06 = 15 and 0x72 - 0x2A = 72, while 0x00 to
     * 0x09 keep their value.
     */
    private void FechaUnix()
    {
        this.x_tipo = this.PROTO.getTipo();
        try
        {
            switch(x_tipo)
            {
                case 0x00: //Mantenimiento
                case 0x01: //Conexion
                case 0x02: //Posicion                  
                case 0x03: //Suceso
                case 0x04: //Sblind (Posicion de ciego)
                case 0x05: //Pblind (Posicion en lote)
                case 0x06: //Motion Reportes regulares
                case 0x07: //Motion Reportes de movimiento
                case 0x08: //Motion Reportes al disponible
                case 0x09: //Motion Reportes al activo
                    z_tipo = x_tipo;
                    break;
                case 0x0A: //Announce
                case 0x60: //RTC
                case 0x61: //Debug
                case 0x62: //Sensors
                case 0x63: //Otros (Imagen)
                case 0x65: //Custom
                case 0x66: //Update
                case 0x67: //Image
                case 0x68: //Audio
                case 0x69: //Modo Piloto Automatico
                    z_tipo = x_tipo - 0x24; //36
                    break;
                case 0x10: //Comandos
                case 0x11: //Respuesta Monitoreo
                case 0x12: //Respuesta Mantenimiento
                case 0x13: //Respuesta Conexion
                case 0x14: //Respuesta Posiciones
                case 0x15: //Respuesta Eventos
                case 0x16: //Respuesta Sblind
                case 0x17: //Respuesta Pblind
                case 0x18: //Respuesta Motion
                case 0x19:
                    z_tipo = x_tipo - 0x06;
                    break;
                case 0x20: //Analog
                case 0x21: //Serial Monodireccional
                case 0x22: //Serial Bidireccional
                case 0x23: //CAN Monodireccional
                case 0x24: //CAN Bidireccional
                case 0x25: //Paralelo
                case 0x26: //Frame RData1
                case 0x27: //Frame RData2
                case 0x28: //Frame RData1Login
                case 0x29: //Frame RData2Login
                    z_tipo = x_tipo - 0x0C;
                    break;
                case 0x30: //Digital
                case 0x31: //Counter
                case 0x32: //DOUT
                case 0x33: //Reportes al Moverse
                case 0x34: //Reportes Apagado
                case 0x35: //Reportes Encendido
                case 0x36: //Reportes Dormir
                case 0x37: //Reportes Despertar
                case 0x38: //Reportes Hibernar
                case 0x39: //Alarma Movimiento
                    z_tipo = x_tipo - 0x12;
                    break;
                case 0x40: //Macro
                case 0x41: //Metrics
                case 0x42: //Formas
                case 0x43: //Eq Zonas de Trabajo
                case 0x44:
                case 0x45:
                case 0x46:
                case 0x47:
                case 0x48:
                case 0x49:
                    z_tipo = x_tipo - 0x18;
                    break;
                case 0x50: //RFID
                case 0x51: //Bluetooth
                case 0x52: //Debito
                case 0x53: //Credito
                case 0x54: //TFlota
                case 0x55: //MassStorage
                case 0x56:
                case 0x57:
                case 0x58:
                case 0x59:
                    z_tipo = x_tipo - 0x1E;
                    break;
                case 0x70: //Multimedia
                case 0x71: //Trayectoria
                case 0x72: //Reportes X Alarma
                case 0x73:
                case 0x74:
                case 0x75:
                case 0x76:
                case 0x77:
                case 0x78:
                case 0x79:
                    z_tipo = x_tipo - 0x2A;
                    break;
                default:
                    // Bytes 0x80 and above are negative in Java and map to 0x51; any other
                    // unlisted code maps to 0.
                    z_tipo = (x_tipo<0 ? 0x51 : 0x00);
                    break;
            }
            x_gnss = TIPOS.get(this.x_tipo);
            // A type absent from the table gets type 0 and server time; x_gnss is then null, so
            // procesaTipo tags it none.
            if(!TIPOS.containsKey(this.x_tipo))
            {
                z_tim = Instant.now().getEpochSecond();
                z_tipo = 0x00;
                return;
            }
            this.Posicion("time");
            // A missing time field (-1), or one at position 1 (offset 0), falls back to the server
            // clock.
            if(x_g<=0)
            {
                z_tim = Instant.now().getEpochSecond();
                return;
            }
            //210824032202 ---> 21,08,24 - 03,22,02 -- Orden AA+2000,MM,DD  -- HH,MM,SS
            int[] y_tm = { 0, 0, 0, 0, 0, 0 };
            int y_j = 0;
            // Reads six two-digit decimal pairs starting at the time field.
            for(int y_i=x_g; y_i<(x_g+12); y_i+=2)
            {
                y_tm[y_j] = Integer.parseInt(TRAMA.substring(y_i, y_i+2));
                if(y_j==0) y_tm[0]+=2000;
                y_j++;
            }
            LocalDateTime y_fec=LocalDateTime.of(y_tm[0], y_tm[1], y_tm[2], y_tm[3], y_tm[4], y_tm[5]);
            // The device time is taken as UTC, not the server zone.
            z_tim = y_fec.toEpochSecond(ZoneOffset.UTC);
        }
        catch (NumberFormatException | DateTimeException e)
        {
            // Non-digit characters or an impossible date fall back to type 0 and the server clock.
            z_tipo = 0x00;
            z_tim = Instant.now().getEpochSecond();
        }
    }    
    private void Posicion(String _p)
    {//Posicion de campo en tabla de posiciones; x hex son *2 y -2 la longitud de la trama inicia en 0 y los campos en 1
        // Example: position 6 gives offset 10; x_gnss must be non-null here.
        this.x_g = (x_gnss.has(_p) ? (x_gnss.getInt(_p) * 2) - 2 : -1);
    }
    private int procesaTipo()
    {//Detecta si la trama tiene GPS Info y su validez; devuelve el tipo de encolado (0-3)
        // Stays -1 unless RazonTransmision finds a reason field.
        this.x_razon = -1;
        try 
        {
            if(this.x_gnss == null) return this.FixNone();
            if(!x_gnss.has("gnss")) return this.FixNone();
            if(!x_gnss.getBoolean("gnss")) return this.FixNone();
            this.RazonTransmision();
            // A reason listed in suceso gives 3 with a usable position, 1 otherwise; an unlisted
            // reason is still queued as 1, tagged none.
            if(x_gnss.has("suceso")) //Este comando es para que el Server Almacene el suceso
            {
                if(this.sucesosGNSS())
                {
                    if(!this.modoLBS())
                    {
                        if((GPSValido()) && (Coordenadas())) return 0x03;
                        return 0x01;
                    }
                    else
                    {
                        x_fix.append("lbs");
                        return 0x01;
                    }
                }
                x_fix.append("none");
                return 0x01;
            }
            if(!this.modoLBS())
            {
                // Without a usable position, the frame is queued as type 1 only when a reason was
                // read.
                if(!GPSValido()) return (x_razon<0 ? 0x00 : 0x01); 
                // Coordenadas sets x_razon to 0 when it rejects the values, so a rejected position
                // gives 1 even for types with no reason field.
                if(!this.Coordenadas()) return (x_razon<0 ? 0x00 : 0x01);
                return (x_razon>=0 ? 0x03 : 0x02);
            }
            // Frames located by LBS are queued without coordinates.
            x_fix.append("lbs");
            return (x_razon<0 ? 0x00 : 0x01);            
        }
        catch (JSONException e) 
        {
            return this.FixNone();
        }
    }
    private int FixNone()
    {
        this.x_fix.append("none");
        return 0x00;
    }
    private void RazonTransmision()
    {
        // Reads two characters as a decimal number, e.g. "17" gives 17; a missing field or one at
        // position 1 leaves -1.
        Posicion("razon");
        if(this.x_g<=0) return;
        String y_hx = TRAMA.substring(x_g, x_g+2);
        if(y_hx.matches("-?\\d+")) x_razon = Integer.parseInt(y_hx);
        else x_razon = 0;
    }
    private boolean sucesosGNSS()
    {
        // Reasons of 0 or less never match the event list.
        if(x_razon<=0) return false;
        JSONArray y_ja = x_gnss.getJSONArray("suceso");
        for(int y_i=0; y_i<y_ja.length(); y_i++)
        {
            if(x_razon==y_ja.getInt(y_i)) return true;
        }
        return false;
    }
    private boolean modoLBS()
    {
        // LBS applies only when the lbs field exists and bit 0x40 of its byte is clear, e.g. "4A"
        // is not LBS and "0A" is; a field within the first five byte positions counts as LBS.
        if(!x_gnss.has("lbs")) return false;
        Posicion("lbs");
        if(x_g<10) return true;
        String y_hx = TRAMA.substring(x_g, x_g+2);
        int y_l = Integer.parseInt(y_hx, 16);
        y_l &= 0x40;
        return (y_l==0x00);
    }
    private boolean GPSValido()
    {
        // Validity is bit 0x80 of the gps byte, e.g. "81" valid and "01" invalid; both return true
        // after tagging, and only a field in the first five positions returns false. Types without
        // a gps field are tagged valid.
        if(!x_gnss.has("gps"))
        {
            x_fix.append("valid");
            return true;
        }
        this.Posicion("gps");
        if(x_g<10) return false;
        
        String y_hx = TRAMA.substring(x_g, x_g+2);
        int y_l = Integer.parseInt(y_hx, 16);
        y_l &= 0x80;
        if(y_l>0x00)
        {
            x_fix.append("valid");
            return true;
        }
        x_fix.append("invalid");
        return true;
    }
    private boolean Coordenadas()
    {        
        // Reads 12 bytes as three little-endian floats: appending byte pairs from last to first
        // reverses them, so the first 8 hex characters of SUBC hold the field's last four bytes
        // (latitude), the next 8 its middle four (longitude) and the rest its first four
        // (altitude).
        this.Posicion("coo");
        if(this.x_g<10) return false;
        if(!this.SUBC.isEmpty()) SUBC.setLength(0);
        for(int y_i=x_g+22; y_i>=x_g; y_i-=2) SUBC.append(TRAMA.substring(y_i, y_i+2));
        // Long.parseLong followed by the int cast keeps values from 80000000 to FFFFFFFF, which
        // Integer.parseInt would reject, so negative floats decode.
        int y_l = (int)Long.parseLong(SUBC.substring(0, 8), 16);
        x_lat = Float.intBitsToFloat(y_l);
        y_l = (int)Long.parseLong(SUBC.substring(8, 16), 16);
        x_lon = Float.intBitsToFloat(y_l);
        y_l = (int)Long.parseLong(SUBC.substring(16), 16);
        x_alt = Float.intBitsToFloat(y_l);
        // Latitude and longitude both under 1 degree are treated as no position.
        if((Math.abs(x_lat)<1.0f) && (Math.abs(x_lon)<1.0f))
        {
            x_razon = 0;
            return false;
        }
        if((Math.abs(x_lat)>90.0f) || (Math.abs(x_lon)>180.0f))
        {
            x_razon = 0;
            return false;
        }
        // The four decimal digits after the 12 bytes give speed in tenths, e.g. "0453" gives 45.3;
        // the next four give the azimuth only when speed is at least 1, otherwise -1.
        x_vel = Integer.parseInt(TRAMA.substring(x_g+24, x_g+28))/10.0f;
        if(Math.abs(x_vel)>=1.0f) x_azm = Integer.parseInt(TRAMA.substring(x_g+28, x_g+32));
        else x_azm = -1;
        return true;
    }
    private boolean Colision() throws InterruptedException
    {//SynchronousQueue. El offer de Reconexion entrega el resultado a este poll (consumidor)
        // Polls in one-second steps so the stop flag is seen; returns true to end the session if
        // that flag is set before a code arrives.
        Integer y_res = COLIX.poll(1, TimeUnit.SECONDS);
        while(y_res==null)
        {
            if(S_FINAL) return true;
            y_res = COLIX.poll(1, TimeUnit.SECONDS);        
        }
        // The handed code replaces the one read from the closed streams.
        this.x_res = y_res;
        this.x_coli = false;
        return false;
    }
}
