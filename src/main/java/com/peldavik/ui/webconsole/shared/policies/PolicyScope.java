/*
 * Describes which tenants, volumes, files and clients a policy applies to, as optional lists of
 * scope entries plus a global flag and an operator stored with the file scopes. Instances are
 * assembled with the nested Builder, whose build passes the builder's field references straight to
 * the constructor; the no-argument constructor exists for serialization. hasEffectiveGlobal
 * decides whether the scope covers everything, and the two extract methods collect label name
 * regexes from the tenant and volume entries.
 */
package com.peldavik.ui.webconsole.shared.policies;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Main policy definition of a policy. It covers which {@link PolicySubject} with which scopes will be affected
 * by the policy application. Conversely see also {@link PolicySubjectForFilter}
 */
public class PolicyScope implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Kept in filesOperator next to the file scopes; this class only stores it and never evaluates
     * it.
     */
    public enum Operator {
        ALL_OF,
        ANY_OF
    }

    /**
     * Null means unset; getGlobalAsPrimitive and hasEffectiveGlobal read null as false.
     */
    private Boolean global;
    /**
     * Each list below may be null. hasEffectiveGlobal treats null and empty alike, but the extract
     * methods return null for a null list and an empty list for an empty one.
     */
    private List<TenantScope> tenants;
    private List<VolumeScope> volumes;
    private List<FileScope> files;
    private Operator filesOperator;
    private List<ClientScope> clients;

    /** For serialization only */
    public PolicyScope() {
    }

    /**
     * The lists are not copied, so the scope shares them with the builder: a later addTenant on
     * the same builder also shows up in this scope.
     */
    public PolicyScope(Builder builder) {
        this.global = builder.global;
        this.tenants = builder.tenants;
        this.volumes = builder.volumes;
        this.files = builder.files;
        this.filesOperator = builder.filesOperator;
        this.clients = builder.clients;
    }

    public Boolean getGlobal() {
        return global;
    }

    public boolean getGlobalAsPrimitive() {
        return global == null ? false : global;
    }

    public List<TenantScope> getTenants() {
        return tenants;
    }

    public List<VolumeScope> getVolumes() {
        return volumes;
    }

    public List<FileScope> getFiles() {
        return files;
    }

    public Operator getFilesOperator() {
        return filesOperator;
    }

    public List<ClientScope> getClients() {
        return clients;
    }

    /**
     * True if global is set or if no tenant, volume, file or client scope is given.
     */
    public boolean hasEffectiveGlobal() {
        // An explicit true wins even when lists are present. Otherwise any non-empty list makes
        // the scope non-global: global null with tenants empty and volumes holding one entry
        // returns false at the volumes check.
        if (getGlobalAsPrimitive()) {
            return true;
        }
        if (tenants != null && !tenants.isEmpty()) {
            return false;
        }
        if (volumes != null && !volumes.isEmpty()) {
            return false;
        }
        if (files != null && !files.isEmpty()) {
            return false;
        }
        if (clients != null && !clients.isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * Builds a list of regular expressions used to select scopes
     * via their LabelPatterns in the tenants section of the scope.
     */
    @Nullable
    public List<String> extractTenantLabelNames() {
        if (this.tenants == null) {
            return null;
        }
        List<String> result = new ArrayList<>();
        for (TenantScope t : this.tenants) {
            LabelPattern p = t.getLabelPattern();
            // Tenant entries without a label pattern contribute nothing, so three tenants of which
            // one lacks a pattern yield two regexes.
            if (p == null) {
                continue;
            }
            result.add(p.getNameRegex());
        }
        return result;
    }

    /**
     * Builds a list of regular expressions used to select scopes
     * via their LabelPatterns in the volumes section of the scope.
     */
    @Nullable
    public List<String> extractVolumeLabelNames() {
        if (this.volumes == null) {
            return null;
        }
        List<String> result = new ArrayList<>();
        for (VolumeScope v : this.volumes) {
            LabelPattern p = v.getLabelPattern();
            // The tenant rule applies here too: volumes without a label pattern are skipped.
            if (p == null) {
                continue;
            }
            result.add(p.getNameRegex());
        }
        return result;
    }

    /**
     * All fields start null. The list setters replace a whole list, while the add methods create a
     * list on first use and append to whatever list is current, including one passed in through a
     * setter.
     */
    public static class Builder {

        private Boolean global;
        private List<TenantScope> tenants;
        private List<VolumeScope> volumes;
        private List<FileScope> files;
        private Operator filesOperator;
        private List<ClientScope> clients;

        public Builder global(Boolean global) {
            this.global = global;
            return this;
        }

        public Builder tenants(List<TenantScope> tenants) {
            this.tenants = tenants;
            return this;
        }

        public Builder addTenant(TenantScope tenant) {
            if (this.tenants == null) {
                this.tenants = Lists.newArrayList();
            }
            this.tenants.add(tenant);
            return this;
        }

        public Builder volumes(List<VolumeScope> volumes) {
            this.volumes = volumes;
            return this;
        }

        public Builder addVolume(VolumeScope volume) {
            if (this.volumes == null) {
                this.volumes = Lists.newArrayList();
            }
            this.volumes.add(volume);
            return this;
        }

        public Builder files(List<FileScope> files) {
            this.files = files;
            return this;
        }

        public Builder addFile(FileScope file) {
            if (this.files == null) {
                this.files = Lists.newArrayList();
            }
            this.files.add(file);
            return this;
        }

        public Builder filesOperator(Operator filesOperator) {
            this.filesOperator = filesOperator;
            return this;
        }

        public Builder clients(List<ClientScope> clients) {
            this.clients = clients;
            return this;
        }

        public Builder addClient(ClientScope client) {
            if (this.clients == null) {
                this.clients = Lists.newArrayList();
            }
            this.clients.add(client);
            return this;
        }

        /**
         * Each call returns a new scope, but all scopes built from one builder share its lists.
         */
        public PolicyScope build() {
            return new PolicyScope(this);
        }

    }

}
