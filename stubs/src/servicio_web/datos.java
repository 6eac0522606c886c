// Stand-in for the web service the app calls (the real one can't be had): its in-memory data
// store, filled from the seed file (stubs/datos_semilla.txt) and changed by the app's calls.
package servicio_web;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

/** Tables of rows (field name -> text), as the seed file names them; see its header. */
public class datos {

    /** One row: field name -> text; a missing field reads as "". */
    public static class fila extends LinkedHashMap<String, String> {
        private static final long serialVersionUID = 1L;

        public String g(String campo) {
            String v = get(campo);
            return v == null ? "" : v;
        }

        public fila p(String campo, String valor) {
            put(campo, valor);
            return this;
        }

        public boolean es(String campo, String valor) {
            return g(campo).equals(valor);
        }
    }

    static final Map<String, List<fila>> tablas = new HashMap<>();
    static final Map<String, byte[]> fotos_subidas = new HashMap<>();
    /** Last id handed out per table, so a deleted row's id is never given again. */
    static final Map<String, Long> ultimos_ids = new HashMap<>();
    static Path carpeta_fotos;

    /** Empties every table and reads the seed again. */
    static void cargar(Path semilla) {
        tablas.clear();
        fotos_subidas.clear();
        ultimos_ids.clear();
        Path padre = semilla.toAbsolutePath().getParent();
        carpeta_fotos = padre.resolve("fotos");
        List<String> lineas;
        try {
            lineas = Files.readAllLines(semilla, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (String l : lineas) {
            if (l.isBlank() || l.trim().startsWith("#")) continue;
            String[] partes = l.split("\\|", -1);
            fila f = new fila();
            for (int i = 1; i < partes.length; i++) {
                int eq = partes[i].indexOf('=');
                if (eq > 0) f.put(partes[i].substring(0, eq).trim(), partes[i].substring(eq + 1).trim());
            }
            tabla(partes[0].trim()).add(f);
        }
    }

    // ---------------------------------------------------------------- lookups

    public static List<fila> tabla(String nombre) {
        return tablas.computeIfAbsent(nombre, k -> new ArrayList<>());
    }

    public static fila buscar(String tabla, String campo, String valor) {
        for (fila f : tabla(tabla)) if (f.es(campo, valor)) return f;
        return null;
    }

    public static fila buscar(String tabla, Predicate<fila> cond) {
        for (fila f : tabla(tabla)) if (cond.test(f)) return f;
        return null;
    }

    public static List<fila> filtrar(String tabla, Predicate<fila> cond) {
        List<fila> r = new ArrayList<>();
        for (fila f : tabla(tabla)) if (cond.test(f)) r.add(f);
        return r;
    }

    /** Adds a row with the next numeric id and the given field/value pairs. */
    public static fila nueva(String tabla, String... campos_valores) {
        fila f = new fila().p("id", nuevo_id(tabla));
        for (int i = 0; i + 1 < campos_valores.length; i += 2) f.put(campos_valores[i], campos_valores[i + 1]);
        tabla(tabla).add(f);
        return f;
    }

    static String nuevo_id(String tabla) {
        // users and children share one id space (a child id is an IdUsuario too)
        String clave = tabla.equals("hijo") ? "usuario" : tabla;
        long max = ultimos_ids.getOrDefault(clave, 0L);
        for (fila f : tabla(tabla)) {
            try {
                max = Math.max(max, Long.parseLong(f.g("id")));
            } catch (NumberFormatException e) {
                // ids that are not numbers take no part
            }
        }
        if (clave.equals("usuario")) {
            for (fila f : tabla(tabla.equals("usuario") ? "hijo" : "usuario")) max = Math.max(max, Long.parseLong(f.g("id")));
        }
        ultimos_ids.put(clave, max + 1);
        return String.valueOf(max + 1);
    }

    public static fila usuario(String id) { return buscar("usuario", "id", id); }

    public static fila hijo(String id) { return buscar("hijo", "id", id); }

    public static fila empresa(String id) { return buscar("empresa", "id", id); }

    /** "Nombre Apellidos" of a user or child row, "" for null. */
    public static String nombre_completo(fila f) {
        return f == null ? "" : (f.g("nombre") + " " + f.g("apellidos")).trim();
    }

    public static String nombre_empresa(String id) {
        fila e = empresa(id);
        return e == null ? "" : e.g("nombre");
    }

    // ---------------------------------------------------------------- dates

    static final DateTimeFormatter f_d1 = DateTimeFormatter.ofPattern("M/d/yyyy h:mm:ss a", Locale.US);
    static final DateTimeFormatter f_d2 = DateTimeFormatter.ofPattern("yyyy-M-d");
    static final DateTimeFormatter f_ahora = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** Stored "yyyy-MM-dd[ HH:mm[:ss]]" as D1, "M/d/yyyy h:mm:ss tt" (e.g. "3/7/2016 12:00:00 AM"). */
    public static String d1(String s) {
        return f_d1.format(fecha_hora(s));
    }

    /** Stored "yyyy-MM-dd" as D2, "yyyy-M-d". */
    public static String d2(String s) {
        return f_d2.format(LocalDate.parse(s.substring(0, 10)));
    }

    public static LocalDateTime fecha_hora(String s) {
        s = s.trim();
        if (s.length() == 10) return LocalDate.parse(s).atStartOfDay();
        if (s.length() == 16) s = s + ":00";
        return LocalDateTime.parse(s.replace(' ', 'T'));
    }

    /** Now as stored text, "yyyy-MM-dd HH:mm:ss". */
    public static String ahora() {
        return f_ahora.format(LocalDateTime.now());
    }

    /** A request date "yyyy-MM-dd" checked and normalised, or null when it is not one. */
    public static String fecha_valida(String s) {
        try {
            String[] p = s.trim().split("-");
            return LocalDate.of(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2])).toString();
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- photos

    /**
     * Image bytes for /fotos/{IdUsuario}/{nombre} when that user's photo is that name, and for
     * /fotos/FotoPasivas/{nombre} when a child holds that name: uploaded ones first, then the seed folder.
     */
    static byte[] foto(String carpeta, String nombre) {
        fila propietario = carpeta.equals("FotoPasivas") ? buscar("hijo", h -> h.es("foto", nombre))
                : buscar("usuario", u -> u.es("id", carpeta) && u.es("foto", nombre));
        if (propietario == null) return null;
        if (carpeta.equals("FotoPasivas") && fotos_subidas.containsKey(nombre)) return fotos_subidas.get(nombre);
        if (nombre.isEmpty() || nombre.contains("/") || nombre.contains("\\") || nombre.startsWith(".")) return null;
        Path p = carpeta_fotos.resolve(nombre);
        try {
            return Files.isRegularFile(p) ? Files.readAllBytes(p) : null;
        } catch (IOException e) {
            return null;
        }
    }
}
