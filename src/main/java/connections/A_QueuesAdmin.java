/*
 * Builds one JSON text per device event and offers it to a queue supplied by the caller, throwing
 * an Exception when the queue refuses it. A subclass first calls setInicializa with the device id,
 * address and a shared counter. It then sets z_tipo, fills TRAMA with the raw frame and calls one
 * of the Encolar methods. Each of those clears the reused PAYLOAD builder and writes the server
 * name and protocol read from Iop.CONF at construction. It then adds its own fields, escapes every
 * text value with escJson and hands the finished string to BUFFER.offer.
 */
package connections;

import iop.Iop;

import java.time.Instant;
import java.util.AbstractQueue;
import java.util.concurrent.atomic.AtomicInteger;

import protocol.C_ProtocoloTOPFLY;

/**
 * Clase para crear payload en formato JSON según estructura de IoP # Encola el
 * json # Los metodos Encolar pueden lanzar excepcion si el buffer esta lleno,
 * la cual hay q atraparla en la clase q la ocupe
 */
public abstract class A_QueuesAdmin {

    /**
     * Queue the payloads are offered to. Because offer is used rather than add, a full bounded
     * queue shows up as false, which the Encolar methods turn into an Exception for the caller to
     * catch.
     */
    private final AbstractQueue<String> BUFFER;
    private final String SERV;
    private final String PROTO;
    /**
     * Reused for every payload, so an instance builds one payload at a time and each Encolar
     * method discards the earlier text first.
     */
    protected final StringBuilder PAYLOAD = new StringBuilder();
    /**
     * Raw frame text that EncolarOP0 to EncolarOP3 embed as "trama" and EncolarError embeds as
     * "payload". It is escaped on output, so quotes, backslashes and control bytes in it keep the
     * JSON well formed.
     */
    protected final StringBuilder TRAMA = new StringBuilder();

    /**
     * Stays null until setInicializa runs, so every Encolar method except EncolarOta throws a
     * NullPointerException if called first. It is held by reference, so every object given the
     * same counter draws from one sequence.
     */
    protected AtomicInteger z_consec;
    /**
     * -1 marks a device not yet initialized and is written as is into "vid" by any payload built
     * before setInicializa.
     */
    protected long z_vid = -1;
    protected long z_tim;
    protected int z_tipo;
    protected String z_ip = "";

    public A_QueuesAdmin(AbstractQueue<String> _buffer) {
        BUFFER = _buffer;
        // Both values are escaped once here and then appended verbatim in every payload.
        SERV = escJson(Iop.CONF.getNombre());
        PROTO = escJson(Iop.CONF.getProtocolo());
    }

    /**
     * Escapar texto para usarlo como valor de cadena JSON
     */
    private static String escJson(CharSequence _s) {
        // A null input returns the four letters null, which every caller places inside quotes, so
        // a null fix or ip arrives as the string "null" rather than a JSON null.
        if (_s == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(_s.length());
        for (int i = 0; i < _s.length(); i++) {
            char c = _s.charAt(i);
            // Quote and backslash get a leading backslash, for example a"b becomes a\"b.
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Inicializar objeto con los datos del device
     */
    protected void setInicializa(long _vid, String _ip, AtomicInteger _consec) {
        z_vid = _vid; //vid registrado para luego usar
        z_ip = _ip;
        // The counter object is kept, not its value, so increments made here are seen by every
        // other holder.
        z_consec = _consec;   //obj de consec como referencia
        // Seconds since the epoch, written later as "mux_time" next to the per-payload "iux_time".
        z_tim = Instant.now().getEpochSecond();// tiempo de inicializacion
    }

    /**
     * Encolar payload con tango y fix
     */
    protected void EncolarOP0(int _tan, String _fix) throws Exception {
        // Emptying the builder first keeps one payload from carrying the tail of the previous one.
        if (!PAYLOAD.isEmpty()) {
            PAYLOAD.setLength(0);
        }
        // The consecutive number is taken with incrementAndGet while building, so it advances even
        // when the offer below fails, and that number is then never queued.
        PAYLOAD
                .append("{")
                .append("\"iop\":\"").append(SERV).append("\",")//nombre del server
                .append("\"proto\":\"").append(PROTO).append("\",")//proto devic
                .append("\"vid\":").append(z_vid).append(",")//vid
                .append("\"tipo\":").append(z_tipo).append(",")//tipo de trama
                .append("\"mux_time\":").append(z_tim).append(",")//tiempo de inicializacion
                .append("\"iux_time\":").append(Instant.now().getEpochSecond()).append(",")//tiempo actual
                .append("\"consec\":").append(z_consec.incrementAndGet()).append(",")//consecutivo
                .append("\"tango\":").append(_tan).append(",")
                .append("\"fix\":\"").append(escJson(_fix)).append("\",")
                .append("\"trama\":\"").append(escJson(TRAMA)).append("\",")//trama
                .append("\"ip\":\"").append(escJson(z_ip)).append("\"")//ip
                .append("}");
        // offer returns false instead of blocking when the queue has no room. The exception
        // message itself contains quote marks.
        if (!BUFFER.offer(PAYLOAD.toString())) {//encolar mensake
            throw new Exception("\"Saturacion de Buffer\"");//saturacion del buffer
        }
    }

    /**
     * Same payload as EncolarOP0 plus an integer "razon" placed between "fix" and "trama".
     */
    protected void EncolarOP1(int _tan, String _fix, int _raz) throws Exception {
        if (!PAYLOAD.isEmpty()) {
            PAYLOAD.setLength(0);
        }
        PAYLOAD
                .append("{")
                .append("\"iop\":\"").append(SERV).append("\",")
                .append("\"proto\":\"").append(PROTO).append("\",")
                .append("\"vid\":").append(z_vid).append(",")
                .append("\"tipo\":").append(z_tipo).append(",")
                .append("\"mux_time\":").append(z_tim).append(",")
                .append("\"iux_time\":").append(Instant.now().getEpochSecond()).append(",")
                .append("\"consec\":").append(z_consec.incrementAndGet()).append(",")
                .append("\"tango\":").append(_tan).append(",")
                .append("\"fix\":\"").append(escJson(_fix)).append("\",")
                .append("\"razon\":").append(_raz).append(",")
                .append("\"trama\":\"").append(escJson(TRAMA)).append("\",")
                .append("\"ip\":\"").append(escJson(z_ip)).append("\"")
                .append("}");
        if (!BUFFER.offer(PAYLOAD.toString())) {//encolar mensake
            throw new Exception("\"Saturacion de Buffer\"");//saturacion del buffer
        }
    }

    /**
     * Adds a nested "gnss" object. Floats are written by StringBuilder.append(float), so a
     * latitude of 19.5f appears as 19.5.
     */
    protected void EncolarOP2(int _tan, String _fix, float _lat, float _lon, float _alt, float _vel, int _azm) throws Exception {
        if (!PAYLOAD.isEmpty()) {
            PAYLOAD.setLength(0);
        }
        PAYLOAD
                .append("{")
                .append("\"iop\":\"").append(SERV).append("\",")
                .append("\"proto\":\"").append(PROTO).append("\",")
                .append("\"vid\":").append(z_vid).append(",")
                .append("\"tipo\":").append(z_tipo).append(",")
                .append("\"mux_time\":").append(z_tim).append(",")
                .append("\"iux_time\":").append(Instant.now().getEpochSecond()).append(",")
                .append("\"consec\":").append(z_consec.incrementAndGet()).append(",")
                .append("\"tango\":").append(_tan).append(",")
                .append("\"fix\":\"").append(escJson(_fix)).append("\",")
                .append("\"gnss\":")
                .append("{\"latlon\":[").append(_lat).append(",").append(_lon).append("],")
                .append("\"alt\":").append(_alt).append(",")
                .append("\"vel\":").append(_vel);
        // A negative azimuth leaves the key out. With _azm = -1 the object closes right after
        // "vel"; with _azm = 270 it ends ,"azm":270}.
        if (_azm < 0) {
            PAYLOAD.append("},");
        } else {
            PAYLOAD.append(",\"azm\":").append(_azm).append("},");
        }
        PAYLOAD
                .append("\"trama\":\"").append(escJson(TRAMA)).append("\",")
                .append("\"ip\":\"").append(escJson(z_ip)).append("\"")
                .append("}");
        if (!BUFFER.offer(PAYLOAD.toString())) {//encolar mensake
            throw new Exception("\"Saturacion de Buffer\"");//saturacion del buffer
        }
    }

    /**
     * Combines the "razon" field of EncolarOP1 with the "gnss" object of EncolarOP2. Here "razon"
     * is written before "consec".
     */
    protected void EncolarOP3(int _tan, String _fix, float _lat, float _lon, float _alt, float _vel, int _azm, int _raz) throws Exception {
        if (!PAYLOAD.isEmpty()) {
            PAYLOAD.setLength(0);
        }
        PAYLOAD
                .append("{")
                .append("\"iop\":\"").append(SERV).append("\",")
                .append("\"proto\":\"").append(PROTO).append("\",")
                .append("\"vid\":").append(z_vid).append(",")
                .append("\"tipo\":").append(z_tipo).append(",")
                .append("\"mux_time\":").append(z_tim).append(",")
                .append("\"iux_time\":").append(Instant.now().getEpochSecond()).append(",")
                .append("\"razon\":").append(_raz).append(",")
                .append("\"consec\":").append(z_consec.incrementAndGet()).append(",")
                .append("\"tango\":").append(_tan).append(",")
                .append("\"fix\":\"").append(escJson(_fix)).append("\",")
                .append("\"gnss\":")
                .append("{\"latlon\":[").append(_lat).append(",").append(_lon).append("],")
                .append("\"alt\":").append(_alt).append(",")
                .append("\"vel\":").append(_vel);
        if (_azm < 0) {
            PAYLOAD.append("},");
        } else {
            PAYLOAD.append(",\"azm\":").append(_azm).append("},");
        }
        PAYLOAD
                .append("\"trama\":\"").append(escJson(TRAMA)).append("\",")
                .append("\"ip\":\"").append(escJson(z_ip)).append("\"")
                .append("}");
        if (!BUFFER.offer(PAYLOAD.toString())) {//encolar mensake
            throw new Exception("\"Saturacion de Buffer\"");//saturacion del buffer
        }
    }

    /**
     * Encolar payload de orden ota enviada
     */
    protected void EncolarOta(String _ota, String _tag) throws Exception {
        // Records a sent OTA order. Its tipo is the fixed C_ProtocoloTOPFLY.OTA value instead of
        // z_tipo, and it writes neither "mux_time" nor "consec", so it does not touch the counter
        // and can run before setInicializa.
        if (!PAYLOAD.isEmpty()) {
            PAYLOAD.setLength(0);
        }
        PAYLOAD
                .append("{")
                .append("\"iop\":\"").append(SERV).append("\",")
                .append("\"proto\":\"").append(PROTO).append("\",")
                .append("\"vid\":").append(z_vid).append(",")
                .append("\"tipo\":").append(C_ProtocoloTOPFLY.OTA).append(",")
                .append("\"iux_time\":").append(Instant.now().getEpochSecond()).append(",")
                .append("\"ota\":\"").append(escJson(_ota)).append("\",")
                .append("\"tag\":\"").append(escJson(_tag)).append("\",")
                .append("\"mensaje\":\"enviado\",")
                .append("\"ip\":\"").append(escJson(z_ip)).append("\"")
                .append("}");
        if (!BUFFER.offer(PAYLOAD.toString())) {//encolar mensake
            throw new Exception("\"Saturacion de Buffer\"");//saturacion del buffer
        }
    }

    /**
     * Encolar payload de paquete duplicado
     */
    protected void EncolarDuplicado(int _tan) throws Exception {
        // Reports a repeated packet with only its tango and a fixed "mensaje" of duplicado. No
        // fix, position or raw frame is included.
        if (!PAYLOAD.isEmpty()) {
            PAYLOAD.setLength(0);
        }
        PAYLOAD
                .append("{")
                .append("\"iop\":\"").append(SERV).append("\",")
                .append("\"proto\":\"").append(PROTO).append("\",")
                .append("\"vid\":").append(z_vid).append(",")
                .append("\"tipo\":").append(z_tipo).append(",")
                .append("\"mux_time\":").append(z_tim).append(",")
                .append("\"iux_time\":").append(Instant.now().getEpochSecond()).append(",")
                .append("\"consec\":").append(z_consec.incrementAndGet()).append(",")
                .append("\"tango\":").append(_tan).append(",")
                .append("\"mensaje\":\"").append("duplicado").append("\",")
                .append("\"ip\":\"").append(escJson(z_ip)).append("\"")
                .append("}");
        if (!BUFFER.offer(PAYLOAD.toString())) {//encolar mensake
            throw new Exception("\"Saturacion de Buffer\"");//saturacion del buffer
        }
    }

    /**
     * Encolar payload de error con la trama recibida
     */
    protected void EncolarError() throws Exception {
        // Writes the fixed tipo -9 rather than z_tipo, omits "mux_time", and puts the raw frame
        // under "payload" instead of "trama".
        if (!PAYLOAD.isEmpty()) {
            PAYLOAD.setLength(0);
        }
        PAYLOAD
                .append("{")
                .append("\"iop\":\"").append(SERV).append("\",")
                .append("\"proto\":\"").append(PROTO).append("\",")
                .append("\"vid\":").append(z_vid).append(",")
                .append("\"tipo\":").append(-9).append(",")
                .append("\"iux_time\":").append(Instant.now().getEpochSecond()).append(",")
                .append("\"consec\":").append(z_consec.incrementAndGet()).append(",")
                .append("\"payload\":\"").append(escJson(TRAMA)).append("\",")
                .append("\"ip\":\"").append(escJson(z_ip)).append("\"")
                .append("}");
        // As in every Encolar method, a rejected offer leaves PAYLOAD holding the refused text
        // until the next call clears it.
        if (!BUFFER.offer(PAYLOAD.toString())) {//encolar mensake
            throw new Exception("\"Saturacion de Buffer\"");//saturacion del buffer
        }
    }
}
