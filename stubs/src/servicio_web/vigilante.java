// Stand-in for the web service the app calls (the real one can't be had): guard calls V1-V6
// (identify the person picking up, list the children, log the release, notify the parent) and
// the notification calls.
package servicio_web;

import servicio_web.datos.fila;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static servicio_web.servidor.obj;

public class vigilante {

    static void registrar(Map<String, servidor.llamada> m) {
        m.put("vig_obt_usuario_x_id", vigilante::usuario_x_id);
        m.put("vig_obt_cedula_x_epc", vigilante::cedula_x_epc);
        m.put("vig_obt_custodia_padre_x_id", vigilante::custodia_padre);
        m.put("vig_obt_custodia_hijos_x_id", vigilante::custodia_hijos);
        m.put("vig_ins_bitacora_custodia", vigilante::ins_bitacora_custodia);
        m.put("ins_notificaciones", vigilante::ins_notificaciones);
        m.put("obt_notificaciones", vigilante::obt_notificaciones);
        m.put("act_notificaciones", a -> { fila n = datos.buscar("notificacion", "id", a.s(0)); if (n != null) n.p("entregada", "1"); return n != null; });
        m.put("obt_notificaciones_x_id", vigilante::notificaciones_x_id);
        m.put("eli_notificaciones", a -> datos.tabla("notificacion").removeIf(f -> f.es("id", a.s(0))));
    }

    /** V1 /{cédula} -> {IdUsuario, Nombre, Apellidos, Cedula, Correo, Foto}; IdUsuario "0" (others "") when unknown. */
    static Object usuario_x_id(servidor.argumentos a) {
        String ced = a.s(0).trim();
        fila u = ced.isEmpty() ? null : datos.buscar("usuario", "cedula", ced);
        if (u == null) return obj("IdUsuario", "0", "Nombre", "", "Apellidos", "", "Cedula", "", "Correo", "", "Foto", "");
        return obj("IdUsuario", u.g("id"), "Nombre", u.g("nombre"), "Apellidos", u.g("apellidos"),
                "Cedula", u.g("cedula"), "Correo", u.g("correo"), "Foto", u.g("foto"));
    }

    /** V2 /{EPC} -> cédula of the user the tag is assigned to; "0" (which V1 does not know) otherwise. */
    static Object cedula_x_epc(servidor.argumentos a) {
        fila tag = datos.buscar("tag", f -> f.g("epc").equalsIgnoreCase(a.s(0).trim()));
        String duenio = tag == null ? null : activos.duenio_tag(tag.g("numero"));
        fila u = duenio == null ? null : datos.usuario(duenio);
        return u == null || u.g("cedula").isEmpty() ? "0" : u.g("cedula");
    }

    /** V3 /{IdUsuario} -> the registrars (parents) of the custodies in force this user holds. */
    static Object custodia_padre(servidor.argumentos a) {
        Set<String> registradores = new LinkedHashSet<>();
        for (fila c : datos.filtrar("custodia", f -> f.es("custodio", a.s(0)) && custodia.vigente(f))) registradores.add(c.g("registrador"));
        List<Object> r = new ArrayList<>();
        for (String id : registradores) {
            fila p = datos.usuario(id);
            if (p != null) r.add(obj("idPerfilUsuarioRegistrador", id, "Nombrec", datos.nombre_completo(p), "Fotocustodio", p.g("foto")));
        }
        return r;
    }

    /**
     * Released = logged by V5 today (a permanent custody is picked up again the next day).
     */
    static boolean liberada_hoy(fila c) {
        String hoy = LocalDate.now().toString();
        return datos.buscar("salida", f -> f.es("custodia", c.g("id")) && f.g("fecha").startsWith(hoy)) != null;
    }

    /** V4 /{IdUsuario}/{guard's company}: this custodian's custodies in force there, not released today. */
    static Object custodia_hijos(servidor.argumentos a) {
        List<Object> r = new ArrayList<>();
        for (fila c : datos.filtrar("custodia", f -> f.es("custodio", a.s(0)) && f.es("empresa", a.s(1)))) {
            fila h = datos.hijo(c.g("hijo"));
            if (h == null || !custodia.vigente(c) || liberada_hoy(c)) continue;
            r.add(obj("idPerfilusuarioCustodio", c.g("custodio"), "idPerfilusuarioPasivocustodiado", c.g("hijo"),
                    "idCustodia", c.g("id"), "Inicio", datos.d1(c.g("inicio")), "Fin", datos.d1(c.g("fin")),
                    "Nombrei", datos.nombre_completo(h), "FotoPasivo", h.g("foto")));
        }
        return r;
    }

    /** V5 /{guard}/{custodian}/{child}/{company}/{idCustodia}: logs the release with the time. */
    static Object ins_bitacora_custodia(servidor.argumentos a) {
        fila c = datos.buscar("custodia", f -> f.es("id", a.s(4)) && f.es("custodio", a.s(1)) && f.es("hijo", a.s(2)));
        if (c == null || datos.usuario(a.s(0)) == null) return false;
        datos.nueva("salida", "guardia", a.s(0), "custodio", a.s(1), "hijo", a.s(2), "empresa", a.s(3),
                "custodia", a.s(4), "fecha", datos.ahora());
        return true;
    }

    /** V6 /{recipient}/{URLinv comment}/{APP}: stores a pending, dated notification. */
    static Object ins_notificaciones(servidor.argumentos a) {
        if (datos.usuario(a.s(0)) == null) return false;
        datos.nueva("notificacion", "usuario", a.s(0), "comentario", a.u(1), "app", a.s(2), "fecha", datos.ahora(), "entregada", "0");
        return true;
    }

    /** /{DEV}/{APP} -> undelivered notifications of the user last logged in on DEV, oldest first: [{IdNotificacion int, Comentario}] */
    static Object obt_notificaciones(servidor.argumentos a) {
        String usu = sesion.usuario_del_dispositivo(a.s(0));
        List<Object> r = new ArrayList<>();
        if (usu == null) return r;
        for (fila n : datos.filtrar("notificacion", f -> f.es("usuario", usu) && f.es("app", a.s(1)) && f.es("entregada", "0")))
            r.add(obj("IdNotificacion", Integer.parseInt(n.g("id")), "Comentario", n.g("comentario")));
        return r;
    }

    /** /{U}/{APP} -> U's notifications, newest first: [{IdNotificacion int, Comentario, Fecha D1}] */
    static Object notificaciones_x_id(servidor.argumentos a) {
        List<Object> r = new ArrayList<>();
        for (fila n : datos.filtrar("notificacion", f -> f.es("usuario", a.s(0)) && f.es("app", a.s(1))))
            r.add(0, obj("IdNotificacion", Integer.parseInt(n.g("id")), "Comentario", n.g("comentario"), "Fecha", datos.d1(n.g("fecha"))));
        return r;
    }
}
