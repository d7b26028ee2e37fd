package com.zalnevik.app.model;

/**
 * A supply of the catalogue. Its stock is never stored: it is stockInicial plus the movements.
 */
public class Insumo {

    private String id;            // ID del documento
    private String nombre;
    private String unidadMedida;  // p. ej. "kg", "litros"
    private double stockInicial;
    private double stockMinimo;   // 0 = sin alerta de stock bajo

    /**
     * The public no-argument constructor and getter/setter pairs are what Firestore's object
     * mapping needs; keep them if instances are read with toObject.
     */
    public Insumo() {}

    public String getId()                              { return id; }
    public void   setId(String id)                     { this.id = id; }

    public String getNombre()                          { return nombre; }
    public void   setNombre(String nombre)             { this.nombre = nombre; }

    public String getUnidadMedida()                    { return unidadMedida; }
    public void   setUnidadMedida(String unidadMedida) { this.unidadMedida = unidadMedida; }

    public double getStockInicial()                    { return stockInicial; }
    public void   setStockInicial(double v)            { this.stockInicial = v; }

    public double getStockMinimo()                     { return stockMinimo; }
    public void   setStockMinimo(double v)             { this.stockMinimo = v; }
}
