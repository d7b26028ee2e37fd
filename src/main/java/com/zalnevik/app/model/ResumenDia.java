/*
 * Mutable report of one day's activity: OT count, income split into collected and pending,
 * clothing ready for delivery, clients served, OTs per day and a list of ClienteConteo entries.
 * Scalar fields are set one by one through setters. The map and list start empty, so an unfilled
 * summary yields empty collections rather than null unless a setter is passed null.
 */
package com.zalnevik.app.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class ResumenDia {

    private String fecha;
    private int    totalOt;
    /**
     * No check here keeps totalIngresos equal to totalCobrado plus totalPendiente. The setters
     * store each value exactly as given.
     */
    private double totalIngresos;
    private double totalCobrado;
    private double totalPendiente;

    // Ropa lista por entregar
    private int    cantidadRopaLista;
    private double montoRopaLista;

    // Métricas adicionales
    private int clientesAtendidos;

    // Distribución de OTs por día (LinkedHashMap preserva orden insertado)
    private LinkedHashMap<String, Integer> otPorDia = new LinkedHashMap<>();

    // Top clientes por cantidad de OTs
    private List<ClienteConteo> topClientes = new ArrayList<>();

    public ResumenDia() {}

    public String getFecha()                                { return fecha; }
    public void   setFecha(String fecha)                    { this.fecha = fecha; }

    public int  getTotalOt()                                { return totalOt; }
    public void setTotalOt(int totalOt)                     { this.totalOt = totalOt; }

    public double getTotalIngresos()                        { return totalIngresos; }
    public void   setTotalIngresos(double totalIngresos)    { this.totalIngresos = totalIngresos; }

    public double getTotalCobrado()                         { return totalCobrado; }
    public void   setTotalCobrado(double totalCobrado)      { this.totalCobrado = totalCobrado; }

    public double getTotalPendiente()                       { return totalPendiente; }
    public void   setTotalPendiente(double totalPendiente)  { this.totalPendiente = totalPendiente; }

    public int    getCantidadRopaLista()                    { return cantidadRopaLista; }
    public void   setCantidadRopaLista(int v)               { this.cantidadRopaLista = v; }

    public double getMontoRopaLista()                       { return montoRopaLista; }
    public void   setMontoRopaLista(double v)               { this.montoRopaLista = v; }

    public int  getClientesAtendidos()                      { return clientesAtendidos; }
    public void setClientesAtendidos(int v)                 { this.clientesAtendidos = v; }

    /**
     * Returns the stored map itself, so entries put through this getter change the summary
     * directly. Iteration follows the order in which keys were first inserted.
     */
    public LinkedHashMap<String, Integer> getOtPorDia()                       { return otPorDia; }
    /**
     * Stores the reference it receives, so later changes the caller makes to that map show up in
     * this summary. Passing null replaces the empty default.
     */
    public void setOtPorDia(LinkedHashMap<String, Integer> otPorDia)          { this.otPorDia = otPorDia; }

    /**
     * The list is returned as stored. Its order is whatever the caller added or set, since nothing
     * here sorts it by cantidadOt.
     */
    public List<ClienteConteo> getTopClientes()                               { return topClientes; }
    public void setTopClientes(List<ClienteConteo> topClientes)               { this.topClientes = topClientes; }
}
