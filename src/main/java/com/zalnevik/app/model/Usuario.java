package com.zalnevik.app.model;

/**
 * A staff member of the business. The document ID is the member's Firebase Auth UID; the app only
 * reads these documents.
 */
public class Usuario {

    private String  id;               // UID de Firebase Auth
    private String  nombreCompleto;
    private String  usuario;          // Nombre de inicio de sesión
    private boolean esAdmin;

    /**
     * The public no-argument constructor and getter/setter pairs are what Firestore's object
     * mapping needs; keep them if instances are read with toObject.
     */
    public Usuario() {}

    public String  getId()                             { return id; }
    public void    setId(String id)                    { this.id = id; }

    public String  getNombreCompleto()                 { return nombreCompleto; }
    public void    setNombreCompleto(String v)         { this.nombreCompleto = v; }

    public String  getUsuario()                        { return usuario; }
    public void    setUsuario(String usuario)          { this.usuario = usuario; }

    /**
     * The "is" prefix follows bean naming, so the mapped property name stays esAdmin.
     */
    public boolean isEsAdmin()                         { return esAdmin; }
    public void    setEsAdmin(boolean v)               { this.esAdmin = v; }
}
