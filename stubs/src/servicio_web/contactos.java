// Stand-in for the web service the app calls (the real one can't be had): contacts, contact
// requests, invitations, locations (fincas) and access authorizations.
package servicio_web;

import servicio_web.datos.fila;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static servicio_web.servidor.obj;

public class contactos {

    static void registrar(Map<String, servidor.llamada> m) {
        m.put("relaciones", contactos::relaciones);
        m.put("contac", contactos::contac);
        m.put("solic", contactos::solic);
        m.put("solic_acep", contactos::solic_acep);
        m.put("solic_rech", contactos::solic_rech);
        m.put("invit", contactos::invit);
        m.put("usu_ced", contactos::usu_ced);
        m.put("fincas", contactos::fincas);
        m.put("aut_obt", a -> autorizaciones(a.s(0), "usuario"));
        m.put("aut_obt_ced", a -> autorizaciones(a.s(0), "cedula"));
        m.put("permiso", contactos::permiso);
        m.put("permiso_ced", contactos::permiso_ced);
        m.put("permiso_elim", a -> datos.tabla("autorizacion").removeIf(f -> f.es("id", a.s(0)) && f.es("tipo", "usuario")));
        m.put("permiso_eli_ced", a -> datos.tabla("autorizacion").removeIf(f -> f.es("id", a.s(0)) && f.es("tipo", "cedula")));
    }

    /** /{U} -> [{IdTipoRelacion, Descripcion}] */
    static Object relaciones(servidor.argumentos a) {
        List<Object> r = new ArrayList<>();
        for (fila f : datos.tabla("relacion")) r.add(obj("IdTipoRelacion", f.g("id"), "Descripcion", f.g("descripcion")));
        return r;
    }

    static String relacion(String id) {
        fila f = datos.buscar("relacion", "id", id);
        return f == null ? "" : f.g("descripcion");
    }

    /** Accepted contact links of a user (either side). */
    static List<fila> aceptados(String usu) {
        return datos.filtrar("contacto", f -> f.es("aceptado", "1") && (f.es("solicitante", usu) || f.es("destino", usu)));
    }

    /** The other side of a link, seen from usu. */
    static String otro(fila link, String usu) {
        return link.es("solicitante", usu) ? link.g("destino") : link.g("solicitante");
    }

    /** /{U} -> [{IdUsuario, Nombre, Apellidos, Correo, idTipoRelacion, Relacion, Telefono2}]: U's relation to each contact. */
    static Object contac(servidor.argumentos a) {
        String usu = a.s(0);
        List<Object> r = new ArrayList<>();
        for (fila l : aceptados(usu)) {
            fila c = datos.usuario(otro(l, usu));
            if (c == null) continue;
            String rel = l.es("solicitante", usu) ? l.g("relacion") : l.g("relacion_destino");
            r.add(obj("IdUsuario", c.g("id"), "Nombre", c.g("nombre"), "Apellidos", c.g("apellidos"), "Correo", c.g("correo"),
                    "idTipoRelacion", rel, "Relacion", relacion(rel), "Telefono2", c.g("telefono2")));
        }
        return r;
    }

    /** /{U} -> pending requests to U: [{IdUsuario (requester), Nombre, Apellidos, idTipoRelacion}] */
    static Object solic(servidor.argumentos a) {
        List<Object> r = new ArrayList<>();
        for (fila l : datos.filtrar("contacto", f -> f.es("aceptado", "0") && f.es("destino", a.s(0)))) {
            fila c = datos.usuario(l.g("solicitante"));
            if (c == null) continue;
            r.add(obj("IdUsuario", c.g("id"), "Nombre", c.g("nombre"), "Apellidos", c.g("apellidos"), "idTipoRelacion", l.g("relacion")));
        }
        return r;
    }

    /** /{U}/{requester}/true/{IdTipoRelacion}/false/{fin}: accept (the link then counts both ways). */
    static Object solic_acep(servidor.argumentos a) {
        fila l = datos.buscar("contacto", f -> f.es("aceptado", "0") && f.es("destino", a.s(0)) && f.es("solicitante", a.s(1)));
        if (l == null) return false;
        if (!a.s(2).equalsIgnoreCase("true")) return datos.tabla("contacto").remove(l);
        l.p("aceptado", "1").p("relacion_destino", a.s(3));
        return true;
    }

    /** /{requester}/{U}: reject, the request is deleted. */
    static Object solic_rech(servidor.argumentos a) {
        return datos.tabla("contacto").removeIf(f -> f.es("aceptado", "0") && f.es("solicitante", a.s(0)) && f.es("destino", a.s(1)));
    }

    /** /{U}/{e-mail}/{IdTipoRelacion}: pending request for a registered e-mail, else a stored invitation. */
    static Object invit(servidor.argumentos a) {
        String usu = a.s(0), correo = a.s(1).trim(), rel = a.s(2);
        if (datos.usuario(usu) == null || correo.isEmpty() || datos.buscar("relacion", "id", rel) == null) return false;
        fila dest = sesion.por_correo(correo);
        if (dest == null) {
            if (datos.buscar("invitacion", f -> f.es("usuario", usu) && f.g("correo").equalsIgnoreCase(correo)) == null)
                datos.nueva("invitacion", "usuario", usu, "correo", correo, "relacion", rel, "fecha", datos.ahora());
            return true;
        }
        String id = dest.g("id");
        if (id.equals(usu)) return false;
        boolean ya = datos.buscar("contacto", f -> (f.es("solicitante", usu) && f.es("destino", id))
                || (f.es("solicitante", id) && f.es("destino", usu))) != null;
        if (!ya) datos.nueva("contacto", "solicitante", usu, "destino", id, "relacion", rel, "relacion_destino", "", "aceptado", "0");
        return true;
    }

    /** /{cédula} -> {IdUsuario, Nombre, Apellidos, Correo} or null. */
    static Object usu_ced(servidor.argumentos a) {
        String ced = a.s(0).trim();
        fila u = ced.isEmpty() ? null : datos.buscar("usuario", "cedula", ced);
        if (u == null) return null;
        return obj("IdUsuario", u.g("id"), "Nombre", u.g("nombre"), "Apellidos", u.g("apellidos"), "Correo", u.g("correo"));
    }

    static boolean es_de(String finca, String usu) {
        return datos.buscar("finca_usuario", f -> f.es("finca", finca) && f.es("usuario", usu)) != null;
    }

    /** /{U} -> [{IdFinca, CodigoFinca, Empresa:{Nombre}}] */
    static Object fincas(servidor.argumentos a) {
        List<Object> r = new ArrayList<>();
        for (fila f : datos.tabla("finca")) {
            if (!es_de(f.g("id"), a.s(0))) continue;
            r.add(obj("IdFinca", f.g("id"), "CodigoFinca", f.g("codigo"), "Empresa", obj("Nombre", datos.nombre_empresa(f.g("empresa")))));
        }
        return r;
    }

    /** U's grants of one kind; dates dd-MM-yyyy shown as dd/MM/yyyy, hours HH-mm as HH:mm. */
    static Object autorizaciones(String usu, String tipo) {
        List<Object> r = new ArrayList<>();
        for (fila f : datos.filtrar("autorizacion", f -> f.es("emisor", usu) && f.es("tipo", tipo))) {
            Map<String, Object> o = obj("idAutorizacion", f.g("id"));
            if (tipo.equals("usuario")) {
                fila g = datos.usuario(f.g("usuario"));
                o.put("Nombre", g == null ? f.g("usuario") : datos.nombre_completo(g));
            } else {
                o.put("Cedula", f.g("cedula"));
            }
            o.put("FechaInicial", f.g("fecha_ini").replace('-', '/'));
            o.put("HoraInicial", f.g("hora_ini").replace('-', ':'));
            o.put("FechaFinal", f.g("fecha_fin").replace('-', '/'));
            o.put("HoraFinal", f.g("hora_fin").replace('-', ':'));
            o.put("idFinca", f.g("finca"));
            r.add(o);
        }
        return r;
    }

    static boolean fechas_validas(servidor.argumentos a) {
        return a.s(0).matches("\\d{1,2}-\\d{1,2}-\\d{4}") && a.s(1).matches("\\d{1,2}-\\d{1,2}-\\d{4}")
                && a.s(2).matches("\\d{1,2}-\\d{2}") && a.s(3).matches("\\d{1,2}-\\d{2}");
    }

    /** /{from dd-MM-yyyy}/{to}/{from HH-mm}/{to}/{grantee id}/{U}/{IdFinca}: grant to a user (or a tag/QR id). */
    static Object permiso(servidor.argumentos a) {
        String usu = a.s(5), finca = a.s(6);
        if (!fechas_validas(a) || a.s(4).isEmpty() || datos.usuario(usu) == null || !es_de(finca, usu)) return false;
        datos.nueva("autorizacion", "emisor", usu, "tipo", "usuario", "usuario", a.s(4), "cedula", "", "telefono", "",
                "finca", finca, "fecha_ini", a.s(0), "fecha_fin", a.s(1), "hora_ini", a.s(2), "hora_fin", a.s(3));
        return true;
    }

    /** /{from}/{to}/{fromH}/{toH}/{cédula}/{phone or "_"}/{U}/{IdFinca}: grant to a cédula. */
    static Object permiso_ced(servidor.argumentos a) {
        String usu = a.s(6), finca = a.s(7);
        if (!fechas_validas(a) || a.s(4).trim().isEmpty() || datos.usuario(usu) == null || !es_de(finca, usu)) return false;
        datos.nueva("autorizacion", "emisor", usu, "tipo", "cedula", "usuario", "", "cedula", a.s(4).trim(),
                "telefono", a.s(5).equals("_") ? "" : a.s(5), "finca", finca,
                "fecha_ini", a.s(0), "fecha_fin", a.s(1), "hora_ini", a.s(2), "hora_fin", a.s(3));
        return true;
    }
}
