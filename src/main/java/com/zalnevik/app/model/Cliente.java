package com.zalnevik.app.model;

/**
 * A client of the business. The document ID is the normalized primary phone (last 8 digits),
 * while telefono1 keeps the text as it was entered. Optional fields are stored as null.
 */
public class Cliente {

    private String id;          // ID del documento (teléfono normalizado)
    private String nombre;
    private String telefono1;   // Teléfono principal, tal como se escribió
    private String telefono2;   // Teléfono opcional
    private String notas;
    private String correo;
    private String direccion;
    private String uid;         // UID de Firebase Auth del cliente, si ya entró a su app

    /**
     * The public no-argument constructor and getter/setter pairs are what Firestore's object
     * mapping needs; keep them if instances are read with toObject.
     */
    public Cliente() {}

    public String getId()                          { return id; }
    public void   setId(String id)                 { this.id = id; }

    public String getNombre()                      { return nombre; }
    public void   setNombre(String nombre)         { this.nombre = nombre; }

    public String getTelefono1()                   { return telefono1; }
    public void   setTelefono1(String telefono1)   { this.telefono1 = telefono1; }

    public String getTelefono2()                   { return telefono2; }
    public void   setTelefono2(String telefono2)   { this.telefono2 = telefono2; }

    public String getNotas()                       { return notas; }
    public void   setNotas(String notas)           { this.notas = notas; }

    public String getCorreo()                      { return correo; }
    public void   setCorreo(String correo)         { this.correo = correo; }

    public String getDireccion()                   { return direccion; }
    public void   setDireccion(String direccion)   { this.direccion = direccion; }

    public String getUid()                         { return uid; }
    public void   setUid(String uid)               { this.uid = uid; }

    /** The client spinner of CobroActivity (an ArrayAdapter) shows this text. */
    @Override
    public String toString()                       { return nombre; }
}
