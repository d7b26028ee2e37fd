package com.zalnevik.app.model;

/**
 * One stock movement of a supply: a purchase (ENTRADA) or an adjustment (AJUSTE). The quantity is
 * never negative; esIngreso gives its sign.
 */
public class MovimientoInsumo {

    private String  id;              // ID del documento
    private String  insumoId;        // ID del insumo que se mueve
    private String  insumoNombre;
    private String  tipo;            // "ENTRADA" o "AJUSTE"
    private boolean esIngreso;
    private double  cantidad;
    private String  unidadMedida;
    private String  proveedor;
    private String  numeroFactura;   // Factura del proveedor
    private String  descripcion;
    private String  fecha;           // FechaUtils.fechaHoy() al registrarlo
    private String  registradoPor;

    /**
     * The public no-argument constructor and getter/setter pairs are what Firestore's object
     * mapping needs; keep them if instances are read with toObject.
     */
    public MovimientoInsumo() {}

    public String  getId()                              { return id; }
    public void    setId(String id)                     { this.id = id; }

    public String  getInsumoId()                        { return insumoId; }
    public void    setInsumoId(String insumoId)         { this.insumoId = insumoId; }

    public String  getInsumoNombre()                    { return insumoNombre; }
    public void    setInsumoNombre(String v)            { this.insumoNombre = v; }

    public String  getTipo()                            { return tipo; }
    public void    setTipo(String tipo)                 { this.tipo = tipo; }

    /**
     * The "is" prefix follows bean naming, so the mapped property name stays esIngreso.
     */
    public boolean isEsIngreso()                        { return esIngreso; }
    public void    setEsIngreso(boolean v)              { this.esIngreso = v; }

    public double  getCantidad()                        { return cantidad; }
    public void    setCantidad(double cantidad)         { this.cantidad = cantidad; }

    public String  getUnidadMedida()                    { return unidadMedida; }
    public void    setUnidadMedida(String unidadMedida) { this.unidadMedida = unidadMedida; }

    public String  getProveedor()                       { return proveedor; }
    public void    setProveedor(String proveedor)       { this.proveedor = proveedor; }

    public String  getNumeroFactura()                   { return numeroFactura; }
    public void    setNumeroFactura(String v)           { this.numeroFactura = v; }

    public String  getDescripcion()                     { return descripcion; }
    public void    setDescripcion(String v)             { this.descripcion = v; }

    public String  getFecha()                           { return fecha; }
    public void    setFecha(String fecha)               { this.fecha = fecha; }

    public String  getRegistradoPor()                   { return registradoPor; }
    public void    setRegistradoPor(String v)           { this.registradoPor = v; }
}
