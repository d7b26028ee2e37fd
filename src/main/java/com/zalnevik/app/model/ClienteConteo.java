/*
 * Plain pair of a client name and that client's OT count. It can be built empty and filled through
 * setters, or set in one call with the two-argument constructor.
 */
package com.zalnevik.app.model;

public class ClienteConteo {

    private String nombreCliente;
    private int    cantidadOt;

    public ClienteConteo() {}

    public ClienteConteo(String nombreCliente, int cantidadOt) {
        this.nombreCliente = nombreCliente;
        this.cantidadOt    = cantidadOt;
    }

    public String getNombreCliente()               { return nombreCliente; }
    public void   setNombreCliente(String v)       { nombreCliente = v; }

    public int  getCantidadOt()                    { return cantidadOt; }
    public void setCantidadOt(int v)               { cantidadOt = v; }
}
