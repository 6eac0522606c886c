// Stand-in for the web service the app calls (the real one can't be had): custody calls E1-E25
// (policy, children, custodies, exit permissions, child tags) and the child photo upload.
package servicio_web;

import servicio_web.datos.fila;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static servicio_web.servidor.obj;

public class custodia {

    static final String permanente = "1901-01-01";

    static void registrar(Map<String, servidor.llamada> m) {
        m.put("cus_obt_estado_contrato", a -> { fila u = datos.usuario(a.s(0)); return u != null && u.es("contrato", "1"); });
        m.put("cus_aceptar_contrato", a -> { fila u = datos.usuario(a.s(0)); if (u != null) u.p("contrato", "1"); return u != null; });
        m.put("cus_usu_pas", custodia::usu_pas);
        m.put("cus_usu_pas_activos", custodia::usu_pas_activos);
        m.put("cus_cont", custodia::cont);
        m.put("cus_inst", custodia::inst);
        m.put("cus_obt_custodias", a -> custodias(a.s(0), null));
        m.put("cus_obt_custodias_x_hijo", a -> custodias(a.s(1), a.s(0)));
        m.put("cus_obt_permisos", a -> permisos(a.s(0), null));
        m.put("cus_obt_permisos_x_hijo", a -> permisos(a.s(0), a.s(1)));
        m.put("cus_obt_opcionesSalidasPorEmpresa", custodia::opciones_salida);
        m.put("cus_registro_custodia", custodia::registro_custodia);
        m.put("cus_editar_custodia", custodia::editar_custodia);
        m.put("cus_obt_custodias_x_idcustodia", custodia::custodia_x_id);
        m.put("cus_eliminar_custodia", a -> datos.tabla("custodia").removeIf(f -> f.es("id", a.s(1)) && f.es("registrador", a.s(0))));
        m.put("cus_registro_sin_custodia", custodia::registro_sin_custodia);
        m.put("cus_editar_sin_custodia", custodia::editar_sin_custodia);
        m.put("cus_eliminar_permiso", custodia::eliminar_permiso);
        m.put("cus_registro_usuario_pasivo", custodia::registro_hijo);
        m.put("cus_editar_usuarios_pasivos", custodia::editar_hijo);
        m.put("cus_usu_pas_activos_x_idusuariopasivo", custodia::hijo_x_id);
        m.put("cus_eliminar_usuario_pasivo", custodia::eliminar_hijo);
        m.put("cus_asignarTag_usuario_pasivo", custodia::asignar_tag);
        m.put("cus_obt_usuario_pasivo_sin_custodia_padre", custodia::sin_custodia_padre);
    }

    // ---------------------------------------------------------------- children

    static List<fila> hijos(String padre) {
        return datos.filtrar("hijo", f -> f.es("padre", padre));
    }

    static fila hijo_de(String hijo, String padre) {
        fila h = datos.hijo(hijo);
        return h != null && h.es("padre", padre) ? h : null;
    }

    /** E3 /{U} -> every child: [{IdUsuario, NombreUsuario, Fecha D2, NombreEmpresa, Aprobado}] */
    static Object usu_pas(servidor.argumentos a) {
        List<Object> r = new ArrayList<>();
        for (fila h : hijos(a.s(0)))
            r.add(obj("IdUsuario", h.g("id"), "NombreUsuario", datos.nombre_completo(h), "Fecha", datos.d2(h.g("nacimiento")),
                    "NombreEmpresa", datos.nombre_empresa(h.g("empresa")), "Aprobado", h.g("aprobado")));
        return r;
    }

    /** E4 /{U} -> approved children: [{IdUsuario, NombreUsuario}] */
    static Object usu_pas_activos(servidor.argumentos a) {
        List<Object> r = new ArrayList<>();
        for (fila h : hijos(a.s(0)))
            if (h.es("aprobado", "Si")) r.add(obj("IdUsuario", h.g("id"), "NombreUsuario", datos.nombre_completo(h)));
        return r;
    }

    /** E5 /{U} -> accepted contacts: [{IdUsuario, NombreUsuario, Foto}] */
    static Object cont(servidor.argumentos a) {
        List<Object> r = new ArrayList<>();
        for (fila l : contactos.aceptados(a.s(0))) {
            fila c = datos.usuario(contactos.otro(l, a.s(0)));
            if (c != null) r.add(obj("IdUsuario", c.g("id"), "NombreUsuario", datos.nombre_completo(c), "Foto", c.g("foto")));
        }
        return r;
    }

    /** E6 /{U} -> institutions (every empresa seeded with institucion=1; none when U is in no parent circle): [{IdEmpresa, NombreEmpresa}] */
    static Object inst(servidor.argumentos a) {
        List<Object> r = new ArrayList<>();
        fila u = datos.usuario(a.s(0));
        if (u == null || u.es("circulo", "0")) return r;
        for (fila e : datos.filtrar("empresa", f -> f.es("institucion", "1")))
            r.add(obj("IdEmpresa", e.g("id"), "NombreEmpresa", e.g("nombre")));
        return r;
    }

    /** E19 /{U}/{nombre}/{apellidos}/{photo NAME}/{birth}/{IdEmpresa}: new child, Aprobado "No" until approved server-side. */
    static Object registro_hijo(servidor.argumentos a) {
        String padre = a.s(0), nac = datos.fecha_valida(a.s(4));
        if (datos.usuario(padre) == null) return "El usuario no existe";
        fila max = datos.buscar("parametro", "id", "3");
        if (max != null && hijos(padre).size() >= Integer.parseInt(max.g("valor").trim()))
            return "Ha alcanzado el máximo de hijos permitidos";
        if (a.u(1).trim().isEmpty() || nac == null || datos.empresa(a.s(5)) == null) return "Datos incompletos";
        datos.nueva("hijo", "padre", padre, "nombre", a.u(1).trim(), "apellidos", a.u(2).trim(), "nacimiento", nac,
                "empresa", a.s(5), "foto", a.u(3).trim(), "aprobado", "No", "doble", "false", "tag", "");
        return "Se registro su hijo correctamente";
    }

    /** E20 /{U}/{child}/{nombre}/{apellidos}/{photo}/{birth}/{IdEmpresa} */
    static Object editar_hijo(servidor.argumentos a) {
        fila h = hijo_de(a.s(1), a.s(0));
        String nac = datos.fecha_valida(a.s(5));
        if (h == null) return "El hijo o hija no existe";
        if (a.u(2).trim().isEmpty() || nac == null || datos.empresa(a.s(6)) == null) return "Datos incompletos";
        h.p("nombre", a.u(2).trim()).p("apellidos", a.u(3).trim()).p("foto", a.u(4).trim()).p("nacimiento", nac).p("empresa", a.s(6));
        return "Se editó su hijo o hija correctamente";
    }

    /** E21 /{child} -> one child, null if unknown. */
    static Object hijo_x_id(servidor.argumentos a) {
        fila h = datos.hijo(a.s(0));
        if (h == null) return null;
        fila e = datos.empresa(h.g("empresa"));
        return obj("IdUsuario", h.g("id"), "Nombre", h.g("nombre"), "Apellidos", h.g("apellidos"), "Foto", h.g("foto"),
                "Fecha", datos.d2(h.g("nacimiento")), "Doble", h.g("doble"), "Aprobado", h.g("aprobado"),
                "idEmpresa", h.g("empresa"), "NombreEmpresa", e == null ? "" : e.g("nombre"), "TelefonoEmpresa", e == null ? "" : e.g("telefono"));
    }

    /** E22 /{child}: deletes the child with its custodies and exit permissions (its tag goes with it). */
    static Object eliminar_hijo(servidor.argumentos a) {
        String id = a.s(0);
        if (!datos.tabla("hijo").removeIf(f -> f.es("id", id))) return "El registro no existe";
        datos.tabla("custodia").removeIf(f -> f.es("hijo", id));
        datos.tabla("permiso_salida").removeIf(f -> f.es("hijo", id));
        return "Registro eliminado";
    }

    /** E23 /{child}/{tag typed}: Estado true with "1" ok, "2" already assigned, "3" invalid (unknown or type Activo). */
    static Object asignar_tag(servidor.argumentos a) {
        fila h = datos.hijo(a.s(0));
        if (h == null) return respuesta(false, "No existe el hijo o hija");
        String t = a.s(1).trim();
        fila tag = datos.buscar("tag", f -> f.g("numero").equalsIgnoreCase(t) || f.g("epc").equalsIgnoreCase(t));
        if (tag == null || tag.g("tipo").equalsIgnoreCase("Activo")) return respuesta(true, "3");
        String num = tag.g("numero");
        if (h.es("tag", num)) return respuesta(true, "1");
        if (activos.duenio_tag(num) != null || datos.buscar("hijo", "tag", num) != null) return respuesta(true, "2");
        h.p("tag", num);
        return respuesta(true, "1");
    }

    /** E25 /{U}/{child}/{IdEmpresa}: the child when U holds no custody of it there yet, else IdUsuario "0". */
    static Object sin_custodia_padre(servidor.argumentos a) {
        String padre = a.s(0);
        fila h = hijo_de(a.s(1), padre);
        String emp = a.s(2).isEmpty() && h != null ? h.g("empresa") : a.s(2);
        boolean tiene = h != null && datos.buscar("custodia", f -> f.es("hijo", h.g("id")) && f.es("custodio", padre)
                && f.es("registrador", padre) && f.es("empresa", emp)) != null;
        if (h == null || tiene)
            return obj("IdUsuario", "0", "Nombre", "", "Apellidos", "", "NombreUsuario", "", "Foto", "", "Fecha", "",
                    "Doble", "", "Aprobado", "", "idEmpresa", "", "NombreEmpresa", "");
        return obj("IdUsuario", h.g("id"), "Nombre", h.g("nombre"), "Apellidos", h.g("apellidos"), "NombreUsuario", datos.nombre_completo(h),
                "Foto", h.g("foto"), "Fecha", datos.d2(h.g("nacimiento")), "Doble", h.g("doble"), "Aprobado", h.g("aprobado"),
                "idEmpresa", emp, "NombreEmpresa", datos.nombre_empresa(emp));
    }

    // ---------------------------------------------------------------- custodies

    /** In force: the permanent 1901-01-01 dates, or Inicio <= today <= Fin. */
    static boolean vigente(fila c) {
        if (c.es("inicio", permanente) && c.es("fin", permanente)) return true;
        LocalDate hoy = LocalDate.now();
        return !hoy.isBefore(LocalDate.parse(c.g("inicio"))) && !hoy.isAfter(LocalDate.parse(c.g("fin")));
    }

    /** E7 /{U} (hijo null) and E8 /{child}/{U}: custodies registered by U. */
    static Object custodias(String usu, String hijo) {
        List<Object> r = new ArrayList<>();
        for (fila c : datos.filtrar("custodia", f -> f.es("registrador", usu) && (hijo == null || f.es("hijo", hijo))))
            r.add(obj("idCustodia", c.g("id"), "Inicio", datos.d1(c.g("inicio")), "Fin", datos.d1(c.g("fin")),
                    "Nombrec", datos.nombre_completo(datos.usuario(c.g("custodio"))),
                    "Nombreh", datos.nombre_completo(datos.hijo(c.g("hijo"))), "Nombrei", datos.nombre_empresa(c.g("empresa"))));
        return r;
    }

    /** Checks shared by E12/E13; null when the custody may be stored, else the reason shown to the user. */
    static String validar_custodia(String usu, String hijo, String emp, String custodio, String ini, String fin) {
        if (hijo_de(hijo, usu) == null) return "El hijo o hija no existe";
        if (datos.empresa(emp) == null) return "La institución no existe";
        boolean es_contacto = false;
        for (fila l : contactos.aceptados(usu)) if (contactos.otro(l, usu).equals(custodio)) es_contacto = true;
        if (!custodio.equals(usu) && !es_contacto) return "El custodio no es uno de sus contactos";
        if (ini == null || fin == null) return "Fechas inválidas";
        if (!(ini.equals(permanente) && fin.equals(permanente)) && ini.compareTo(fin) > 0)
            return "La fecha de inicio es posterior a la fecha final";
        return null;
    }

    /** E12 /{U}/{child}/{IdEmpresa}/{custodian}/{start}/{end} */
    static Object registro_custodia(servidor.argumentos a) {
        String usu = a.s(0), hijo = a.s(1), emp = a.s(2), cus = a.s(3);
        String ini = datos.fecha_valida(a.s(4)), fin = datos.fecha_valida(a.s(5));
        String error = validar_custodia(usu, hijo, emp, cus, ini, fin);
        if (error != null) return error;
        if (datos.buscar("custodia", f -> f.es("hijo", hijo) && f.es("custodio", cus) && f.es("empresa", emp)
                && f.es("inicio", ini) && f.es("fin", fin)) != null) return "La custodia ya se encuentra registrada";
        datos.nueva("custodia", "hijo", hijo, "custodio", cus, "empresa", emp, "registrador", usu, "inicio", ini, "fin", fin);
        return "Se registro la custodia correctamente";
    }

    /** E13 /{U}/{child}/{IdEmpresa}/{custodian}/{start}/{end}/{idCustodia} */
    static Object editar_custodia(servidor.argumentos a) {
        String usu = a.s(0);
        fila c = datos.buscar("custodia", f -> f.es("id", a.s(6)) && f.es("registrador", usu));
        if (c == null) return "La custodia no existe";
        String ini = datos.fecha_valida(a.s(4)), fin = datos.fecha_valida(a.s(5));
        String error = validar_custodia(usu, a.s(1), a.s(2), a.s(3), ini, fin);
        if (error != null) return error;
        c.p("hijo", a.s(1)).p("empresa", a.s(2)).p("custodio", a.s(3)).p("inicio", ini).p("fin", fin);
        return "Se edito la custodia correctamente";
    }

    /** E14 /{U}/{idCustodia} -> one custody registered by U, null if none. */
    static Object custodia_x_id(servidor.argumentos a) {
        fila c = datos.buscar("custodia", f -> f.es("id", a.s(1)) && f.es("registrador", a.s(0)));
        if (c == null) return null;
        return obj("idPerfilusuarioPasivocustodiado", c.g("hijo"), "idPerfilusuarioCustodio", c.g("custodio"),
                "idEmpresa", c.g("empresa"), "idPerfilUsuarioRegistrador", c.g("registrador"),
                "fechaInicio", datos.d1(c.g("inicio")), "fechaFinal", datos.d1(c.g("fin")));
    }

    // ---------------------------------------------------------------- exit permissions

    static Map<String, Object> respuesta(boolean estado, String texto) {
        return obj("_Respuesta", obj("Estado", estado, "Respuesta", texto));
    }

    /** E9 /{U} and E10 /{U}/{child}: active exit permissions of U's children. */
    static Object permisos(String usu, String hijo) {
        List<Object> r = new ArrayList<>();
        for (fila p : datos.filtrar("permiso_salida", f -> f.es("activo", "1") && (hijo == null || f.es("hijo", hijo)))) {
            fila h = hijo_de(p.g("hijo"), usu);
            if (h == null) continue;
            fila op = datos.buscar("opcion_salida", "id", p.g("opcion"));
            r.add(obj("_idCustodia", p.g("id"), "_Inicio", datos.d1(p.g("inicio")), "_Fin", datos.d1(p.g("fin")),
                    "_Nombrec", datos.nombre_completo(datos.usuario(p.g("registrador"))), "_Nombreh", datos.nombre_completo(h),
                    "_Nombrei", datos.nombre_empresa(p.g("empresa")), "_DescripcionOpcionSalida", op == null ? "" : op.g("descripcion")));
        }
        Map<String, Object> o = obj("_Respuesta", obj("Estado", true, "Respuesta", ""));
        o.put("_ListPermisoUsuarioPasivo", r);
        return o;
    }

    /** E11 /{IdEmpresa} -> the institution's exit options. */
    static Object opciones_salida(servidor.argumentos a) {
        List<Object> r = new ArrayList<>();
        for (fila o : datos.filtrar("opcion_salida", f -> f.es("empresa", a.s(0))))
            r.add(obj("_IdOpcionSalida", o.g("id"), "_Descripcion", o.g("descripcion")));
        boolean existe = datos.empresa(a.s(0)) != null;
        Map<String, Object> o = obj("_Respuesta", obj("Estado", existe, "Respuesta", existe ? "" : "La institución no existe"));
        o.put("_listOpcionSalida", r);
        return o;
    }

    /** E16 /{child}/{U}/{IdOpcionSalida}/{IdEmpresa}/{start}/{end}/true/ */
    static Object registro_sin_custodia(servidor.argumentos a) {
        String hijo = a.s(0), usu = a.s(1), op = a.s(2), emp = a.s(3);
        String ini = datos.fecha_valida(a.s(4)), fin = datos.fecha_valida(a.s(5));
        if (hijo_de(hijo, usu) == null) return respuesta(false, "El hijo o hija no existe");
        if (datos.buscar("opcion_salida", f -> f.es("id", op) && f.es("empresa", emp)) == null)
            return respuesta(false, "La opción de salida no pertenece a la institución");
        if (ini == null || fin == null) return respuesta(false, "Fechas inválidas");
        datos.nueva("permiso_salida", "hijo", hijo, "registrador", usu, "opcion", op, "empresa", emp,
                "inicio", ini, "fin", fin, "activo", a.s(6).equalsIgnoreCase("false") ? "0" : "1");
        return respuesta(true, "Se registró el permiso de salida correctamente");
    }

    /** E17 /{permissionId}/{IdOpcionSalida}/{end} */
    static Object editar_sin_custodia(servidor.argumentos a) {
        fila p = datos.buscar("permiso_salida", "id", a.s(0));
        String fin = datos.fecha_valida(a.s(2));
        if (p == null) return respuesta(false, "El permiso no existe");
        if (datos.buscar("opcion_salida", f -> f.es("id", a.s(1)) && f.es("empresa", p.g("empresa"))) == null)
            return respuesta(false, "La opción de salida no pertenece a la institución");
        if (fin == null) return respuesta(false, "Fecha inválida");
        p.p("opcion", a.s(1)).p("fin", fin);
        return respuesta(true, "Se editó el permiso de salida correctamente");
    }

    /** E18 /{permissionId}/false: deactivates the permission (kept, but gone from E9/E10). */
    static Object eliminar_permiso(servidor.argumentos a) {
        fila p = datos.buscar("permiso_salida", "id", a.s(0));
        if (p == null) return respuesta(false, "El permiso no existe");
        p.p("activo", a.s(1).equalsIgnoreCase("true") ? "1" : "0");
        return respuesta(true, "Se eliminó el permiso de salida correctamente");
    }

    // ---------------------------------------------------------------- photo upload

    static final AtomicInteger fotos = new AtomicInteger();

    /** POST body = raw PNG bytes; kept in memory under a new unique name served at /fotos/FotoPasivas/NAME. */
    static String subir_foto(byte[] cuerpo) {
        String nom = "foto_" + DateTimeFormatter.ofPattern("yyyyMMddHHmmss").format(LocalDateTime.now())
                + "_" + fotos.incrementAndGet() + ".png";
        datos.fotos_subidas.put(nom, cuerpo);
        return nom;
    }
}
