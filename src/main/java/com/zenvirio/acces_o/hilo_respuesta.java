/*
 * Single callback through which hilo_internet returns each result to its caller.
 */
package com.zenvirio.acces_o;

public interface hilo_respuesta {
    void obtener_respuesta(Object dat);
}
