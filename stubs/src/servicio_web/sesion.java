// Stand-in for the web service the app calls (the real one can't be had): session calls
// (registration, login, condómino flag, menu, login log, parameters).
package servicio_web;

import servicio_web.datos.fila;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static servicio_web.servidor.obj;

public class sesion {

    static void registrar(Map<String, servidor.llamada> m) {
        m.put("registro", sesion::registro);
        m.put("usu_correo", sesion::usu_correo);
        m.put("condomino", sesion::condomino);
        m.put("obt_menu", sesion::obt_menu);
        m.put("ins_bitacora_login", sesion::ins_bitacora_login);
        m.put("obt_parametro", sesion::obt_parametro);
    }

    /** /{cédula}/{URLinv nombre}/{URLinv apellidos}/{e-mail}/{password}: new user, active at once (no mail is sent). */
    static Object registro(servidor.argumentos a) {
        String cedula = a.s(0).trim(), nombre = a.u(1).trim(), apellidos = a.u(2).trim();
        String correo = a.s(3).trim(), clave = a.s(4).trim();
        if (cedula.isEmpty() || nombre.isEmpty() || correo.isEmpty() || clave.isEmpty()) return "Datos incompletos";
        if (por_correo(correo) != null) return "El correo ya se encuentra registrado.";
        if (datos.buscar("usuario", "cedula", cedula) != null) return "La identificación ya se encuentra registrada.";
        fila u = datos.nueva("usuario", "cedula", cedula, "nombre", nombre, "apellidos", apellidos, "correo", correo,
                "clave", clave, "tipo", "1", "empresa", "", "foto", "", "telefono2", "", "condomino", "0", "contrato", "0");
        // invitations sent to this e-mail before it was registered become pending requests
        for (fila inv : datos.filtrar("invitacion", f -> f.g("correo").equalsIgnoreCase(correo))) {
            datos.nueva("contacto", "solicitante", inv.g("usuario"), "destino", u.g("id"),
                    "relacion", inv.g("relacion"), "relacion_destino", "", "aceptado", "0");
        }
        datos.tabla("invitacion").removeIf(f -> f.g("correo").equalsIgnoreCase(correo));
        return "ok";
    }

    static fila por_correo(String correo) {
        return datos.buscar("usuario", f -> f.g("correo").equalsIgnoreCase(correo));
    }

    /** /{URLinv e-mail}/{URLinv password} -> {IdUsuario, Foto, tipoUsuario[, Empresa{idEmpresa}]} or null. */
    static Object usu_correo(servidor.argumentos a) {
        fila u = por_correo(a.u(0));
        if (u == null || !u.es("clave", a.u(1))) return null;
        Map<String, Object> r = obj("IdUsuario", u.g("id"), "Foto", u.g("foto"), "tipoUsuario", u.g("tipo"));
        if (u.es("tipo", "2") || u.es("tipo", "3")) r.put("Empresa", obj("idEmpresa", u.g("empresa")));
        return r;
    }

    /** /{IdUsuario} -> the user's condómino flag. */
    static Object condomino(servidor.argumentos a) {
        fila u = datos.usuario(a.s(0));
        return u != null && u.es("condomino", "1");
    }

    /** /{APP}/{1|0 condómino}/{1|0 guard}/{U} -> [{Menu}]: the user's own menu row, else the one for the kind of user. */
    static Object obt_menu(servidor.argumentos a) {
        String app = a.s(0), cond = a.s(1), guardia = a.s(2), usu = a.s(3);
        fila m = datos.buscar("menu", f -> f.es("app", app) && f.es("condomino", cond) && f.es("guardia", guardia) && f.es("usuario", usu));
        if (m == null)
            m = datos.buscar("menu", f -> f.es("app", app) && f.es("condomino", cond) && f.es("guardia", guardia) && f.g("usuario").isEmpty());
        List<Object> r = new ArrayList<>();
        if (m != null) for (String it : m.g("items").split(",")) if (!it.isBlank()) r.add(obj("Menu", it.trim()));
        return r;
    }

    /** /{U}/{DEV}/Android_{APP}/{1 login | 0 logout} -> true once the row is logged. */
    static Object ins_bitacora_login(servidor.argumentos a) {
        if (datos.usuario(a.s(0)) == null || !(a.s(3).equals("1") || a.s(3).equals("0"))) return false;
        datos.nueva("bitacora_login", "usuario", a.s(0), "dispositivo", a.s(1), "aplicacion", a.s(2),
                "estado", a.s(3), "fecha", datos.ahora());
        return true;
    }

    /** The user logged in on a device: its last login-log row, when that row is a login (/1). */
    static String usuario_del_dispositivo(String dispositivo) {
        List<fila> filas = datos.filtrar("bitacora_login", f -> f.es("dispositivo", dispositivo));
        if (filas.isEmpty()) return null;
        fila ult = filas.get(filas.size() - 1);
        return ult.es("estado", "1") ? ult.g("usuario") : null;
    }

    /** /{id} -> the parameter as a JSON number (3 = max children per parent, 5 = poll seconds), null if unknown. */
    static Object obt_parametro(servidor.argumentos a) {
        fila p = datos.buscar("parametro", "id", a.s(0));
        return p == null ? null : numero(p.g("valor"));
    }

    /** Text as a JSON number when it is one, else the text. */
    static Object numero(String s) {
        try {
            return new BigDecimal(s.trim());
        } catch (NumberFormatException e) {
            return s;
        }
    }
}
