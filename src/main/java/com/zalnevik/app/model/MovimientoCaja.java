package com.zalnevik.app.model;

/**
 * One cash-box movement. The stored amount is never negative; esIngreso gives its sign.
 */
public class MovimientoCaja {

    private String  id;                  // ID del documento
    private String  tipo;                // GASTO, REVERSION_GASTO, ARQUEO, COBRO_OT, ...
    private boolean esIngreso;           // El signo del movimiento: monto nunca es negativo
    private double  monto;
    private String  categoria;
    private String  descripcion;
    private String  fecha;               // FechaUtils.fechaHoy() al registrarlo
    private String  registradoPor;
    private String  movimientoAnuladoId; // En una REVERSION_GASTO, el ID del gasto que anula

    /**
     * The public no-argument constructor and getter/setter pairs are what Firestore's object
     * mapping needs; keep them if instances are read with toObject.
     */
    public MovimientoCaja() {}

    public String  getId()                           { return id; }
    public void    setId(String id)                  { this.id = id; }

    public String  getTipo()                         { return tipo; }
    public void    setTipo(String tipo)              { this.tipo = tipo; }

    /**
     * The "is" prefix follows bean naming, so the mapped property name stays esIngreso.
     */
    public boolean isEsIngreso()                     { return esIngreso; }
    public void    setEsIngreso(boolean v)           { this.esIngreso = v; }

    public double  getMonto()                        { return monto; }
    public void    setMonto(double monto)            { this.monto = monto; }

    public String  getCategoria()                    { return categoria; }
    public void    setCategoria(String categoria)    { this.categoria = categoria; }

    public String  getDescripcion()                  { return descripcion; }
    public void    setDescripcion(String v)          { this.descripcion = v; }

    public String  getFecha()                        { return fecha; }
    public void    setFecha(String fecha)            { this.fecha = fecha; }

    public String  getRegistradoPor()                { return registradoPor; }
    public void    setRegistradoPor(String v)        { this.registradoPor = v; }

    public String  getMovimientoAnuladoId()          { return movimientoAnuladoId; }
    public void    setMovimientoAnuladoId(String v)  { this.movimientoAnuladoId = v; }
}
