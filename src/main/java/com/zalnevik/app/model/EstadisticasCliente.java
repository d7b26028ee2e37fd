/*
 * Mutable summary of one client's OT count, total spent and amount still to collect, filled
 * through setters. Each setter overwrites its field. Nothing here adds to or derives a value, so
 * callers compute the totals before setting them.
 */
package com.zalnevik.app.model;

/** Resumen de un cliente: cantidad de OTs, total gastado y monto por cobrar */
public class EstadisticasCliente {
    /**
     * The explicit zeros match Java's defaults for int and double, so an instance built with the
     * no-argument constructor and never set reports zero OTs and zero amounts.
     */
    private int    cantidadOt    = 0;
    private double totalGastado  = 0.0;
    private double montoPorCobrar = 0.0;

    public EstadisticasCliente() {}

    public int    getCantidadOt()                    { return cantidadOt; }
    public void   setCantidadOt(int cantidadOt)      { this.cantidadOt = cantidadOt; }

    public double getTotalGastado()                  { return totalGastado; }
    public void   setTotalGastado(double v)          { this.totalGastado = v; }

    public double getMontoPorCobrar()                { return montoPorCobrar; }
    public void   setMontoPorCobrar(double v)        { this.montoPorCobrar = v; }
}
