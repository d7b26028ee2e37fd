/*
 * Mutable record of one OT: the client it belongs to, weight in pounds, total in lempiras, status,
 * payment method, and the invoice attached to it. The invoice data covers the name and RTN to
 * bill, the net subtotal and ISV, and a credit-note section for an annulled invoice. Some dates
 * appear twice, as readable text and as a Firebase Timestamp. Every field is a plain get/set pair
 * with no validation, so each setter accepts any value, including null for the reference types.
 */
package com.zalnevik.app.model;

import com.google.firebase.Timestamp;

public class Transaccion {

    /**
     * Stays null until setId is called. This class does not fill it from anywhere.
     */
    private String    id;              // ID del documento
    /**
     * The client is referenced twice, by document ID and by UID. These are independent fields that
     * are set separately and may each be null on their own.
     */
    private String    clienteId;       // ID del documento del cliente
    private String    clienteUid;      // UID del cliente
    private String    nombreCliente;
    /**
     * Weight and total are stored as given. totalLempiras is not derived from pesoLibras anywhere
     * in this class, so changing the weight leaves the total unchanged.
     */
    private double    pesoLibras;      // Peso en libras
    private double    totalLempiras;   // Total que paga el cliente, en lempiras
    private String    fechaRecibida;   // Fecha/hora de recepción (texto legible)
    private String    fechaEntrega;    // Fecha/hora de entrega al cliente (texto legible)
    private String    estado;
    private String    numeroOt;        // Número de orden de trabajo
    private String    fechaCreacion;   // Fecha de creación del registro (texto legible)
    /**
     * Paired with the readable fechaCreacion. Setting either one leaves the other as it was.
     */
    private Timestamp timestampCreacion; // Timestamp de creación
    private String    metodoPago;
    private String    numeroFactura;   // Número de factura
    private String    fechaEmisionFactura; // Fecha legible de emisión
    private Timestamp timestampEmisionFactura;

    // ── Datos de facturación ─────────────────────────────────────────
    private String  nombreFacturaCliente;   // Nombre a facturar (puede diferir del nombre del cliente)
    private String  rtnFacturaCliente;      // RTN del cliente

    // ── Montos calculados al facturar ────────────────────────────────
    private double  facturaSubtotal;        // Subtotal neto (sin ISV) al facturar
    private double  facturaIsv;             // ISV al facturar

    // ── Nota de Crédito (anulación de factura) ───────────────────────
    private boolean facturaAnulada;         // true si la factura fue anulada
    /**
     * The credit-note number, date and reason are independent of the annulled flag. Nothing here
     * clears them or requires them when facturaAnulada changes.
     */
    private String  numeroNotaCredito;
    private String  fechaEmisionNotaCredito;
    private String  motivoAnulacionFactura; // Razón escrita por el usuario

    /**
     * A public no-argument constructor with matching getter/setter pairs is the shape Firestore's
     * class mapping requires whenever documents are converted to or from this type.
     */
    public Transaccion() {}

    public String getId()                          { return id; }
    public void   setId(String id)                 { this.id = id; }

    public String getClienteId()                   { return clienteId; }
    public void   setClienteId(String clienteId)   { this.clienteId = clienteId; }

    public String getClienteUid()                  { return clienteUid; }
    public void   setClienteUid(String clienteUid) { this.clienteUid = clienteUid; }

    public String getNombreCliente()                           { return nombreCliente; }
    public void   setNombreCliente(String nombreCliente)      { this.nombreCliente = nombreCliente; }

    public double getPesoLibras()                  { return pesoLibras; }
    public void   setPesoLibras(double pesoLibras) { this.pesoLibras = pesoLibras; }

    public double getTotalLempiras()                     { return totalLempiras; }
    public void   setTotalLempiras(double totalLempiras) { this.totalLempiras = totalLempiras; }

    public String getFechaRecibida()                     { return fechaRecibida; }
    public void   setFechaRecibida(String fechaRecibida) { this.fechaRecibida = fechaRecibida; }

    public String getFechaEntrega()                      { return fechaEntrega; }
    public void   setFechaEntrega(String fechaEntrega)   { this.fechaEntrega = fechaEntrega; }

    public String getEstado()                      { return estado; }
    public void   setEstado(String estado)         { this.estado = estado; }

    public String getNumeroOt()                    { return numeroOt; }
    public void   setNumeroOt(String numeroOt)     { this.numeroOt = numeroOt; }

    public String getFechaCreacion()                       { return fechaCreacion; }
    public void   setFechaCreacion(String fechaCreacion)   { this.fechaCreacion = fechaCreacion; }

    public Timestamp getTimestampCreacion()                           { return timestampCreacion; }
    public void      setTimestampCreacion(Timestamp timestampCreacion) { this.timestampCreacion = timestampCreacion; }

    public String getMetodoPago()                   { return metodoPago; }
    public void   setMetodoPago(String metodoPago)  { this.metodoPago = metodoPago; }

    public String getNumeroFactura()                     { return numeroFactura; }
    public void   setNumeroFactura(String numeroFactura) { this.numeroFactura = numeroFactura; }

    public String getFechaEmisionFactura()                   { return fechaEmisionFactura; }
    public void   setFechaEmisionFactura(String fecha)       { this.fechaEmisionFactura = fecha; }

    public Timestamp getTimestampEmisionFactura()                   { return timestampEmisionFactura; }
    public void      setTimestampEmisionFactura(Timestamp ts)       { this.timestampEmisionFactura = ts; }

    public String  getNombreFacturaCliente()                      { return nombreFacturaCliente; }
    public void    setNombreFacturaCliente(String v)              { this.nombreFacturaCliente = v; }

    public String  getRtnFacturaCliente()                         { return rtnFacturaCliente; }
    public void    setRtnFacturaCliente(String v)                 { this.rtnFacturaCliente = v; }

    public double  getFacturaSubtotal()                           { return facturaSubtotal; }
    public void    setFacturaSubtotal(double v)                   { this.facturaSubtotal = v; }

    public double  getFacturaIsv()                                { return facturaIsv; }
    public void    setFacturaIsv(double v)                        { this.facturaIsv = v; }

    /**
     * Because of the is prefix, bean-style mappers, Firestore's included, expose this boolean as
     * the property facturaAnulada.
     */
    public boolean isFacturaAnulada()                             { return facturaAnulada; }
    public void    setFacturaAnulada(boolean v)                   { this.facturaAnulada = v; }

    public String  getNumeroNotaCredito()                         { return numeroNotaCredito; }
    public void    setNumeroNotaCredito(String v)                 { this.numeroNotaCredito = v; }

    public String  getFechaEmisionNotaCredito()                   { return fechaEmisionNotaCredito; }
    public void    setFechaEmisionNotaCredito(String v)           { this.fechaEmisionNotaCredito = v; }

    public String  getMotivoAnulacionFactura()                    { return motivoAnulacionFactura; }
    public void    setMotivoAnulacionFactura(String v)            { this.motivoAnulacionFactura = v; }
}
