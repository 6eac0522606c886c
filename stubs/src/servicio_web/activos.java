// Stand-in for the web service the app calls (the real one can't be had): assets, tags, the
// entry log (readers, companies, zones) and frequent-customer points.
package servicio_web;

import servicio_web.datos.fila;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static servicio_web.servidor.obj;

public class activos {

    static void registrar(Map<String, servidor.llamada> m) {
        m.put("activos_obt", activos::activos_obt);
        m.put("activos_agr", activos::activos_agr);
        m.put("activos_eli", a -> datos.tabla("activo").removeIf(f -> f.es("id", a.s(0)) && f.es("usuario", a.s(1))));
        m.put("tags_activo", activos::tags_activo);
        m.put("aso_tag_act", activos::aso_tag_act);
        m.put("asignar", activos::asignar);
        m.put("obt_bitacora_ingreso_readers", activos::readers);
        m.put("obt_bitacora_ingreso_empresas", activos::empresas);
        m.put("obt_bitacora_ingreso_zonas", activos::zonas);
        m.put("get_puntos_frecuente", activos::puntos);
    }

    /** The user a tag (NumeroTag) is assigned to, or null. */
    static String duenio_tag(String numero) {
        fila tu = datos.buscar("tag_usuario", f -> f.g("tag").equalsIgnoreCase(numero));
        return tu == null ? null : tu.g("usuario");
    }

    /** /{U} -> [{IdActivo, Marca, Numero_Serie, Descripcion, tag:{NumeroTag ("" = none)}}] */
    static Object activos_obt(servidor.argumentos a) {
        List<Object> r = new ArrayList<>();
        for (fila f : datos.filtrar("activo", f -> f.es("usuario", a.s(0))))
            r.add(obj("IdActivo", f.g("id"), "Marca", f.g("marca"), "Numero_Serie", f.g("serie"),
                    "Descripcion", f.g("descripcion"), "tag", obj("NumeroTag", f.g("tag"))));
        return r;
    }

    /** /{U}/{URLinv descripción}/{URLinv marca}/{URLinv serie}: new asset without a tag. */
    static Object activos_agr(servidor.argumentos a) {
        if (datos.usuario(a.s(0)) == null || a.u(1).trim().isEmpty()) return false;
        datos.nueva("activo", "usuario", a.s(0), "descripcion", a.u(1).trim(), "marca", a.u(2).trim(), "serie", a.u(3).trim(), "tag", "");
        return true;
    }

    /** /{U} -> tags assigned to U: [{IdTagPerfilUsuario, NumeroTag}] */
    static Object tags_activo(servidor.argumentos a) {
        List<Object> r = new ArrayList<>();
        for (fila tu : datos.filtrar("tag_usuario", f -> f.es("usuario", a.s(0))))
            r.add(obj("IdTagPerfilUsuario", tu.g("id"), "NumeroTag", tu.g("tag")));
        return r;
    }

    /** /{IdActivo}/{IdTagPerfilUsuario}: links one of the owner's tags to the asset (moved off any other asset). */
    static Object aso_tag_act(servidor.argumentos a) {
        fila act = datos.buscar("activo", "id", a.s(0));
        fila tu = datos.buscar("tag_usuario", "id", a.s(1));
        if (act == null || tu == null || !tu.es("usuario", act.g("usuario"))) return false;
        for (fila o : datos.tabla("activo")) if (o.g("tag").equalsIgnoreCase(tu.g("tag"))) o.p("tag", "");
        act.p("tag", tu.g("tag"));
        return true;
    }

    /** /{U}/{NumeroTag}/{true|false = School edition}: assigns an inventory tag to U. */
    static Object asignar(servidor.argumentos a) {
        String usu = a.s(0), num = a.s(1).trim();
        fila tag = datos.buscar("tag", f -> f.g("numero").equalsIgnoreCase(num));
        if (datos.usuario(usu) == null || tag == null) return "El tag no existe";
        String duenio = duenio_tag(tag.g("numero"));
        if ((duenio != null && !duenio.equals(usu)) || datos.buscar("hijo", "tag", tag.g("numero")) != null)
            return "El tag pertenece a otra persona";
        if (tag.g("tipo").equalsIgnoreCase("Activo") && !a.s(2).equalsIgnoreCase("true"))
            return "No puede agregar Tag tipo Activo en version 'free'";
        if (duenio == null) datos.nueva("tag_usuario", "tag", tag.g("numero"), "usuario", usu);
        return "Tag agregado correctamente";
    }

    /** Readers (ids, in order) where U has entries. */
    static Set<String> readers_de(String usu) {
        Set<String> ids = new LinkedHashSet<>();
        for (fila i : datos.filtrar("ingreso", f -> f.es("usuario", usu))) ids.add(i.g("reader"));
        return ids;
    }

    /** /{U} -> [{IdReader, NombreReader, IdEmpresa}] */
    static Object readers(servidor.argumentos a) {
        List<Object> r = new ArrayList<>();
        for (String id : readers_de(a.s(0))) {
            fila rd = datos.buscar("reader", "id", id);
            if (rd != null) r.add(obj("IdReader", id, "NombreReader", rd.g("nombre"), "IdEmpresa", rd.g("empresa")));
        }
        return r;
    }

    /** /{U} -> the companies of those readers: [{IdEmpresa, NombreEmpresa}] */
    static Object empresas(servidor.argumentos a) {
        Set<String> emps = new LinkedHashSet<>();
        for (String id : readers_de(a.s(0))) {
            fila rd = datos.buscar("reader", "id", id);
            if (rd != null) emps.add(rd.g("empresa"));
        }
        List<Object> r = new ArrayList<>();
        for (String e : emps) r.add(obj("IdEmpresa", e, "NombreEmpresa", datos.nombre_empresa(e)));
        return r;
    }

    /** /{U}/{IdReader} -> U's entries at that reader, newest first: [{IdZona, NombreZona, FechaIngreso}] */
    static Object zonas(servidor.argumentos a) {
        List<fila> ing = datos.filtrar("ingreso", f -> f.es("usuario", a.s(0)) && f.es("reader", a.s(1)));
        ing.sort((x, y) -> y.g("fecha").compareTo(x.g("fecha")));
        List<Object> r = new ArrayList<>();
        for (fila i : ing) {
            fila z = datos.buscar("zona", "id", i.g("zona"));
            r.add(obj("IdZona", i.g("zona"), "NombreZona", z == null ? "" : z.g("nombre"), "FechaIngreso", datos.d1(i.g("fecha"))));
        }
        return r;
    }

    /** /{U} -> [{_PuntosDisponibles}] (0 when the user has no points row). */
    static Object puntos(servidor.argumentos a) {
        fila p = datos.buscar("punto", "usuario", a.s(0));
        List<Object> r = new ArrayList<>();
        r.add(obj("_PuntosDisponibles", sesion.numero(p == null ? "0" : p.g("puntos"))));
        return r;
    }
}
