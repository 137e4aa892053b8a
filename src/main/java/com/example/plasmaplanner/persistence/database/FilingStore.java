package com.example.plasmaplanner.persistence.database;

import com.example.plasmaplanner.integration.IntegrationEvents;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public final class FilingStore {
    public static final long MAX_FILE_BYTES = 25L * 1024L * 1024L;
    public static final long MAX_BATCH_BYTES = 100L * 1024L * 1024L;

    public static final String JOBS_FOLDER_ID = "system:jobs";
    public static final String BUSINESS_FOLDER_ID = "system:business";
    public static final String GENERAL_FOLDER_ID = "system:general";

    public static final String RECEIPTS_FOLDER_ID = "system:receipts";
    public static final String INVOICES_FOLDER_ID = "system:invoices";

    private static final String DOCUMENT_COLUMNS =
            "document_id,title,filename,media_type,byte_size,sha256,created_at,category,notes,job_uid," +
            "customer_id,archived,version,folder_id";

    private static final String CUSTOMER_COLUMNS =
            "customer_id,name,account_reference,email,phone,address,notes,version";

    private static volatile String cacheWarning = "";

    private FilingStore() {}

    public record Document(String id, String title, String filename, String mediaType, long byteSize,
                           String sha256, String createdAt, String category, String notes, String jobUid,
                           String customerId, boolean archived, int version, String folderId) {
        public Document(String id, String title, String filename, String mediaType, long byteSize,
                        String sha256, String createdAt, String category, String notes, String jobUid,
                        String customerId, boolean archived, int version) {
            this(id, title, filename, mediaType, byteSize, sha256, createdAt, category, notes, jobUid,
                    customerId, archived, version, "");
        }
    }

    public record Folder(String id, String parentId, String name, String jobUid, boolean system,
                         int version) {}

    public record Customer(String id, String name, String accountReference, String email, String phone,
                           String address, String notes, int version) {}

    public static List<FilingStore.Folder> listFolders() {
        if (OnlineWorkshopData.remote()) {
            return OnlineWorkshopData.call("listFolders", OnlineWorkshopData.listOf(FilingStore.Folder.class));
        }
        return FilingFolderSqlStore.list();
    }

    public static FilingStore.Folder createFolder(String parentId, String name) {
        if (OnlineWorkshopData.remote()) {
            return OnlineWorkshopData.call("createFolder", FilingStore.Folder.class, parentId, name);
        }
        return FilingFolderSqlStore.create(parentId, name);
    }

    public static FilingStore.Folder updateFolder(FilingStore.Folder expected, String parentId, String name) {
        if (OnlineWorkshopData.remote()) {
            return OnlineWorkshopData.call("updateFolder", FilingStore.Folder.class, expected, parentId, name);
        }
        return FilingFolderSqlStore.update(expected, parentId, name);
    }

    public static FilingStore.Folder renameFolder(FilingStore.Folder expected, String name) {
        if (OnlineWorkshopData.remote()) {
            return OnlineWorkshopData.call("renameFolder", FilingStore.Folder.class, expected, name);
        }
        return updateFolder(expected, expected.parentId(), name);
    }

    public static FilingStore.Folder moveFolder(FilingStore.Folder expected, String parentId) {
        if (OnlineWorkshopData.remote()) {
            return OnlineWorkshopData.call("moveFolder", FilingStore.Folder.class, expected, parentId);
        }
        return updateFolder(expected, parentId, expected.name());
    }

    public static void deleteFolder(FilingStore.Folder expected) {
        if (OnlineWorkshopData.remote()) {
            OnlineWorkshopData.run("deleteFolder", expected);
            return;
        }
        FilingFolderSqlStore.delete(expected);
    }

    public static String jobFolderId(String jobUid) {
        return "job:" + clean(jobUid);
    }

    public static String customerStorageStatus() {
        if (OnlineWorkshopData.remote()) {
            return "Customers and job links are stored in the workshop database.";
        }
        return storageStatus();
    }

    public static boolean isWritable() {
        return true;
    }

    public static String storageStatus() {
        if (OnlineWorkshopData.remote()) {
            return "Shared filing · originals are stored in the workshop database.";
        }
        String base = DatabaseEnvironment.getConfig().isPostgres()
                ? "Shared filing · originals are stored in the workshop database."
                : "Local filing · originals are stored in this database.";
        return cacheWarning.isBlank() ? base : base + " " + cacheWarning;
    }

    public static List<Document> listDocuments() {
        if (OnlineWorkshopData.remote()) {
            return OnlineWorkshopData.call("listDocuments", OnlineWorkshopData.listOf(Document.class));
        }
        DatabaseEnvironment.initialize();
        try (Connection connection = DatabaseEnvironment.openConnection()) {
            return listDocuments(connection);
        } catch (SQLException exception) {
            throw failure("Could not load paperwork", exception);
        }
    }

    static List<Document> listDocuments(Connection connection) throws SQLException {
        try (PreparedStatement query = connection.prepareStatement(
                "SELECT " + DOCUMENT_COLUMNS + " FROM filing_documents " +
                        "ORDER BY created_at DESC, document_id");
             ResultSet rows = query.executeQuery()) {
            List<Document> result = new ArrayList<>();
            while (rows.next()) {
                result.add(document(rows));
            }
            return List.copyOf(result);
        }
    }

    public static List<Customer> listCustomers() {
        if (OnlineWorkshopData.remote()) {
            return OnlineWorkshopData.call("listCustomers", OnlineWorkshopData.listOf(Customer.class));
        }
        DatabaseEnvironment.initialize();
        try (Connection connection = DatabaseEnvironment.openConnection();
             PreparedStatement query = connection.prepareStatement(
                     "SELECT " + CUSTOMER_COLUMNS + " FROM filing_customers " +
                             "ORDER BY lower(name), customer_id");
             ResultSet rows = query.executeQuery()) {
            List<Customer> result = new ArrayList<>();
            while (rows.next()) {
                result.add(customer(rows));
            }
            return List.copyOf(result);
        } catch (SQLException exception) {
            throw failure("Could not load customers", exception);
        }
    }

    public record GeneratedPdf(String kind, String sourceKey, String title, byte[] bytes,
                               List<String> jobUids) {
        public GeneratedPdf {
            kind = required(kind, "Document kind", 80);
            sourceKey = required(sourceKey, "Document source", 240);
            title = required(title, "Document title", 240);
            bytes = Objects.requireNonNull(bytes).clone();
            if (bytes.length > MAX_FILE_BYTES || !starts(bytes, 0x25, 'P', 'D', 'F', '-')) {
                throw new IllegalArgumentException(
                        "Generated paperwork must be a PDF no larger than 25 MiB.");
            }
            jobUids = Objects.requireNonNull(jobUids).stream()
                    .map(value -> clean(value)).distinct().toList();
            if (jobUids.isEmpty() || jobUids.stream().anyMatch(String::isBlank)) {
                throw new IllegalArgumentException(
                        "Every generated attachment needs a saved job identity.");
            }
        }

        @Override
        public byte[] bytes() {
            return bytes.clone();
        }
    }

    public static String generatedId(String kind, String sourceKey, String jobUid) {
        return "generated:" + kind + ":" +
                sha256((sourceKey + "\n" + jobUid).getBytes(StandardCharsets.UTF_8));
    }

    public static List<Document> saveGeneratedPdfs(List<GeneratedPdf> pdfs) {
        return saveGeneratedPdfs(pdfs, null);
    }

    public static List<Document> saveGeneratedPdfs(List<GeneratedPdf> pdfs,
                                                   DatabaseConfiguration expectedDatabase) {
        if (OnlineWorkshopData.remote()) {
            if (expectedDatabase != null
                    && expectedDatabase != DatabaseEnvironment.getConfig()) {
                throw new IllegalStateException(
                        "The workshop connection changed while preparing paperwork. " +
                                "No attachments were saved.");
            }
            if (!DatabaseEnvironment.supportsRemoteFiles()) {
                return OnlineWorkshopData.call("saveGeneratedPdfs",
                        OnlineWorkshopData.listOf(Document.class), pdfs);
            }
            List<OnlineWorkshopData.UploadedGeneratedPdf> uploads = new ArrayList<>();
            long total = 0;
            for (GeneratedPdf pdf : pdfs) {
                total += pdf.bytes.length;
                if (total > MAX_BATCH_BYTES) {
                    throw new IllegalArgumentException(
                            "Choose no more than 100 MiB of generated paperwork at a time.");
                }
                String filename = pdf.kind() + "-" + sha256(pdf.bytes).substring(0, 12) + ".pdf";
                String uploadId = DatabaseEnvironment.stageFile(filename, "application/pdf", pdf.bytes);
                uploads.add(new OnlineWorkshopData.UploadedGeneratedPdf(uploadId, pdf.kind(),
                        pdf.sourceKey(), pdf.title(), pdf.jobUids()));
            }
            OnlineWorkshopData.fileProgress("Saving paperwork in the workshop", 0, -1);
            List<Document> committed = OnlineWorkshopData.call("saveUploadedGeneratedPdfs",
                    OnlineWorkshopData.listOf(Document.class), uploads);
            uploads.forEach(upload -> DatabaseEnvironment.releaseStagedFile(upload.uploadId()));
            return committed;
        }
        if (pdfs.isEmpty()) {
            return List.of();
        }
        DatabaseConfiguration target = writableConfig();
        if (expectedDatabase != null && target != expectedDatabase) {
            throw new IllegalStateException(
                    "The database changed while preparing paperwork. No attachments were saved.");
        }
        List<ImportFile> committed = new ArrayList<>();
        Map<String, Folder> folders = new LinkedHashMap<>();
        try (Connection connection = DatabaseEnvironment.openConnection(target)) {
            DatabaseTransactions.run(connection, transaction -> {
                DatabaseTransactions.lockWrites(transaction, "filing_folders");
                DatabaseTransactions.lockWrites(transaction, "filing_documents");
                for (GeneratedPdf pdf : pdfs) {
                    for (String jobUid : pdf.jobUids()) {
                        validateLinks(transaction, jobUid, "");
                        String id = generatedId(pdf.kind(), pdf.sourceKey(), jobUid);
                        String hash = sha256(pdf.bytes);
                        try (PreparedStatement query = transaction.prepareStatement(
                                "SELECT sha256 FROM filing_documents WHERE document_id=?")) {
                            query.setString(1, id);
                            try (ResultSet rows = query.executeQuery()) {
                                if (rows.next()) {
                                    if (!hash.equals(rows.getString(1))) {
                                        throw new SQLException(
                                                "A different original already exists for this " +
                                                        "generated snapshot.");
                                    }
                                    continue;
                                }
                            }
                        }
                        FilingFolderSqlStore.Placement placement =
                                FilingFolderSqlStore.placement(
                                        transaction, jobFolderId(jobUid), jobUid);
                        for (Folder folder : FilingFolderSqlStore.ancestors(
                                transaction, placement.folderId())) {
                            folders.put(folder.id(), folder);
                        }
                        String filename = pdf.kind() + "-" + hash.substring(0, 12) + ".pdf";
                        Document document = new Document(id, pdf.title(), filename,
                                "application/pdf", pdf.bytes.length, hash, Instant.now().toString(),
                                pdf.kind().equals("delivery-sheet") ? "Delivery note" : "Job paperwork",
                                "Generated by Workshop Plan. Retained snapshot; later edits do not " +
                                        "replace this original.",
                                jobUid, customerForJob(transaction, jobUid), false, 1,
                                placement.folderId());
                        insertDocument(transaction, document);
                        try (PreparedStatement insert = transaction.prepareStatement(
                                "INSERT INTO filing_originals(document_id,content) VALUES (?,?)")) {
                            insert.setString(1, id);
                            insert.setBytes(2, pdf.bytes);
                            insert.executeUpdate();
                        }
                        committed.add(new ImportFile(document, pdf.bytes));
                    }
                }
            });
        } catch (SQLException exception) {
            throw failure("Could not confirm generated paperwork. Refresh before retrying; " +
                    "no originals were replaced", exception);
        }
        return committed.stream().map(ImportFile::document).toList();
    }

    public static List<Document> importFiles(List<Path> paths, String jobUid, String customerId) {
        return importFiles(paths, jobUid, customerId,
                clean(jobUid).isBlank() ? FilingStore.GENERAL_FOLDER_ID : jobFolderId(jobUid));
    }

    public static List<Document> importFiles(List<Path> paths, String jobUid, String customerId,
                                             String folderId) {
        if (OnlineWorkshopData.remote()) {
            Objects.requireNonNull(paths, "Choose at least one scan.");
            if (paths.isEmpty()) {
                throw new IllegalArgumentException("Choose at least one scan.");
            }
            List<OnlineWorkshopData.ImportFile> inline = new ArrayList<>();
            List<OnlineWorkshopData.UploadReference> uploads = new ArrayList<>();
            boolean staged = DatabaseEnvironment.supportsRemoteFiles();
            long total = 0;
            for (Path path : paths) {
                ImportFile source = readImport(path, clean(jobUid), clean(customerId),
                        MAX_BATCH_BYTES - total);
                total += source.bytes().length;
                if (staged) {
                    uploads.add(new OnlineWorkshopData.UploadReference(
                            DatabaseEnvironment.stageFile(
                                    source.document().filename(), source.document().mediaType(),
                                    source.bytes())));
                    continue;
                }
                if (total > 32L * 1024L * 1024L) {
                    throw new IllegalArgumentException(
                            "Choose no more than 32 MiB of scans in one inline import. " +
                            "No files were imported.");
                }
                inline.add(new OnlineWorkshopData.ImportFile(source.document().filename(),
                        source.document().mediaType(), Base64.getEncoder().encodeToString(source.bytes())));
            }
            if (!staged) {
                return OnlineWorkshopData.call("importFiles",
                        OnlineWorkshopData.listOf(Document.class), inline, jobUid, customerId, folderId);
            }
            OnlineWorkshopData.fileProgress("Saving paperwork in the workshop", 0, -1);
            List<Document> committed = OnlineWorkshopData.call("importUploadedFiles",
                    OnlineWorkshopData.listOf(Document.class), uploads, jobUid, customerId, folderId);
            uploads.forEach(upload -> DatabaseEnvironment.releaseStagedFile(upload.uploadId()));
            return committed;
        }
        Objects.requireNonNull(paths, "Choose at least one scan.");
        if (paths.isEmpty()) {
            throw new IllegalArgumentException("Choose at least one scan.");
        }
        DatabaseConfiguration target = writableConfig();
        String job = clean(jobUid);
        String customer = clean(customerId);
        List<ImportFile> imports = new ArrayList<>();
        List<Folder> folderPath = new ArrayList<>();
        long total = 0;
        for (Path path : paths) {
            ImportFile file = readImport(path, job, customer, MAX_BATCH_BYTES - total);
            total += file.bytes().length;
            if (total > MAX_BATCH_BYTES) {
                throw new IllegalArgumentException(
                        "Choose no more than 100 MiB of scans at a time. No files were imported.");
            }
            imports.add(file);
        }

        try (Connection connection = DatabaseEnvironment.openConnection(target)) {
            DatabaseTransactions.run(connection, transaction -> {
                DatabaseTransactions.lockWrites(transaction, "filing_folders");
                DatabaseTransactions.lockWrites(transaction, "filing_documents");
                FilingFolderSqlStore.Placement placement =
                        FilingFolderSqlStore.placement(transaction, folderId, job);
                folderPath.addAll(FilingFolderSqlStore.ancestors(transaction, placement.folderId()));
                validateLinks(transaction,
                        folderPath.stream().anyMatch(folder -> !folder.jobUid().isBlank())
                                ? "" : placement.jobUid(),
                        customer);
                for (int index = 0; index < imports.size(); index++) {
                    ImportFile file = imports.get(index);
                    imports.set(index, new ImportFile(withPlacement(file.document(), placement),
                            file.bytes()));
                }
                for (ImportFile file : imports) {
                    insertDocument(transaction, file.document());
                    try (PreparedStatement insert = transaction.prepareStatement(
                            "INSERT INTO filing_originals(document_id,content) VALUES (?,?)")) {
                        insert.setString(1, file.document().id());
                        insert.setBytes(2, file.bytes());
                        insert.executeUpdate();
                    }
                }
            });
        } catch (SQLException exception) {
            throw failure("Could not confirm the import. Refresh the filing list before retrying",
                    exception);
        }
        return imports.stream().map(ImportFile::document).toList();
    }

    public static Document updateDocument(Document expected, String title, String category,
                                          String notes, String jobUid, String customerId, boolean archived) {
        if (OnlineWorkshopData.remote()) {
            return OnlineWorkshopData.call("updateDocument", Document.class,
                    expected, title, category, notes, jobUid, customerId, archived);
        }
        Objects.requireNonNull(expected, "Choose a document.");
        String folder = clean(jobUid).equals(clean(expected.jobUid()))
                ? expected.folderId()
                : (clean(jobUid).isBlank() ? FilingStore.GENERAL_FOLDER_ID
                        : jobFolderId(jobUid));
        return updateDocument(expected, title, category, notes, jobUid, customerId, archived, folder,
                clean(jobUid).equals(clean(expected.jobUid())));
    }

    public static Document updateDocument(Document expected, String title, String category,
                                          String notes, String jobUid, String customerId, boolean archived,
                                          String folderId) {
        if (OnlineWorkshopData.remote()) {
            return OnlineWorkshopData.call("updateDocument", Document.class,
                    expected, title, category, notes, jobUid, customerId, archived, folderId);
        }
        return updateDocument(expected, title, category, notes, jobUid, customerId, archived,
                folderId, false);
    }

    private static Document updateDocument(Document expected, String title, String category,
                                           String notes, String jobUid, String customerId, boolean archived,
                                           String folderId, boolean preservePersistedFolder) {
        Objects.requireNonNull(expected, "Choose a document.");
        String job = clean(jobUid);
        String customer = clean(customerId);
        Document draft = new Document(expected.id(), required(title, "Document title", 240),
                expected.filename(), expected.mediaType(), expected.byteSize(), expected.sha256(),
                expected.createdAt(), limited(category, "Category", 100),
                limited(notes, "Notes", 20000), job, customer, archived, expected.version() + 1,
                clean(folderId));
        Document[] committed = new Document[1];
        List<Folder> folderPath = new ArrayList<>();
        DatabaseConfiguration target = writableConfig();
        try (Connection connection = DatabaseEnvironment.openConnection(target)) {
            DatabaseTransactions.run(connection, transaction -> {
                DatabaseTransactions.lockWrites(transaction, "filing_folders");
                DatabaseTransactions.lockWrites(transaction, "filing_documents");
                String destination = folderId;
                if (preservePersistedFolder) {
                    try (PreparedStatement query = transaction.prepareStatement(
                            "SELECT folder_id FROM filing_documents " +
                                    "WHERE document_id=? AND version=?")) {
                        query.setString(1, expected.id());
                        query.setInt(2, expected.version());
                        try (ResultSet rows = query.executeQuery()) {
                            if (!rows.next()) {
                                throw stale("This document");
                            }
                            destination = rows.getString(1);
                        }
                    }
                }
                FilingFolderSqlStore.Placement placement = preservePersistedFolder
                        && clean(destination).isBlank()
                        ? new FilingFolderSqlStore.Placement("", job)
                        : FilingFolderSqlStore.placement(transaction, destination, job);
                Document changed = withPlacement(draft, placement);
                committed[0] = changed;
                folderPath.addAll(FilingFolderSqlStore.ancestors(transaction, placement.folderId()));
                validateLinks(transaction,
                        !changed.jobUid().equals(clean(expected.jobUid()))
                                && !folderPath.stream().anyMatch(folder -> !folder.jobUid().isBlank())
                                ? changed.jobUid() : "",
                        customer.equals(clean(expected.customerId())) ? "" : customer);
                try (PreparedStatement update = transaction.prepareStatement("""
                        UPDATE filing_documents SET title=?,category=?,notes=?,job_uid=?,customer_id=?,archived=?,folder_id=?,version=version+1
                        WHERE document_id=? AND version=?
                        """)) {
                    update.setString(1, changed.title());
                    update.setString(2, changed.category());
                    update.setString(3, changed.notes());
                    update.setString(4, changed.jobUid());
                    update.setString(5, customer);
                    update.setInt(6, archived ? 1 : 0);
                    update.setString(7, changed.folderId());
                    update.setString(8, expected.id());
                    update.setInt(9, expected.version());
                    if (update.executeUpdate() != 1) {
                        throw FilingStore.stale("This document");
                    }
                }
            });
        } catch (SQLException exception) {
            throw failure("Could not confirm document changes. Reload before retrying", exception);
        }
        return committed[0];
    }

    public static byte[] readOriginal(String id) {
        if (OnlineWorkshopData.remote()) {
            return DatabaseEnvironment.supportsRemoteFiles()
                    ? DatabaseEnvironment.readRemoteOriginal(id)
                    : OnlineWorkshopData.call("readOriginal", byte[].class, id);
        }
        DatabaseEnvironment.initialize();
        try (Connection connection = DatabaseEnvironment.openConnection();
             PreparedStatement query = connection.prepareStatement("""
                     SELECT d.byte_size,d.sha256,o.content FROM filing_documents d
                     JOIN filing_originals o ON o.document_id=d.document_id WHERE d.document_id=?
                     """)) {
            query.setString(1, clean(id));
            try (ResultSet rows = query.executeQuery()) {
                if (!rows.next()) {
                    throw new IllegalStateException(
                            "The original is not available in this database. Reconnect or restore " +
                                    "a complete backup; no file has been changed.");
                }
                byte[] bytes = rows.getBytes(3);
                if (bytes == null || bytes.length != rows.getLong(1)
                        || !sha256(bytes).equals(rows.getString(2))) {
                    throw new IllegalStateException(
                            "This original failed its integrity check. Do not use this copy; " +
                                    "recover it from a verified backup. No file has been changed.");
                }
                return bytes;
            }
        } catch (SQLException exception) {
            throw failure("Could not read the original", exception);
        }
    }

    public static Customer saveCustomer(Customer value) {
        if (OnlineWorkshopData.remote()) {
            return OnlineWorkshopData.call("saveCustomer", Customer.class, value);
        }
        synchronized (DatabaseEnvironment.class) {
            return saveCustomerOnActiveDatabase(value);
        }
    }

    private static Customer saveCustomerOnActiveDatabase(Customer value) {
        Objects.requireNonNull(value, "Enter customer details.");
        boolean creating = clean(value.id()).isBlank();
        Customer changed = new Customer(creating ? UUID.randomUUID().toString() : value.id(),
                required(value.name(), "Customer name", 240),
                limited(value.accountReference(), "Account reference", 160),
                limited(value.email(), "Email", 320), limited(value.phone(), "Phone", 160),
                limited(value.address(), "Address", 2000), limited(value.notes(), "Notes", 20000),
                creating ? 1 : value.version() + 1);
        DatabaseEnvironment.initialize();
        DatabaseConfiguration target = DatabaseEnvironment.getConfig();
        try (Connection connection = DatabaseEnvironment.openConnection(target)) {
            ServerUndoHistory.run(connection, "customers",
                    creating ? "customer creation" : "customer edit", transaction -> {
                        DatabaseTransactions.lockWrites(transaction, "filing_customers");
                        if (creating) {
                            insertCustomer(transaction, changed);
                        } else {
                            try (PreparedStatement update = transaction.prepareStatement(
                                    "UPDATE filing_customers SET name=?,account_reference=?," +
                                            "email=?,phone=?,address=?,notes=?,version=version+1\n" +
                                            "WHERE customer_id=? AND version=?\n")) {
                                update.setString(1, changed.name());
                                update.setString(2, changed.accountReference());
                                update.setString(3, changed.email());
                                update.setString(4, changed.phone());
                                update.setString(5, changed.address());
                                update.setString(6, changed.notes());
                                update.setString(7, changed.id());
                                update.setInt(8, value.version());
                                if (update.executeUpdate() != 1) {
                                    throw stale("This customer");
                                }
                            }
                        }
                    });
        } catch (SQLException exception) {
            throw failure("Could not confirm customer changes. Reload before retrying", exception);
        }
        return changed;
    }

    public static void deleteCustomer(Customer expected) {
        if (OnlineWorkshopData.remote()) {
            OnlineWorkshopData.run("deleteCustomer", expected);
            return;
        }
        Objects.requireNonNull(expected, "Choose a customer.");
        synchronized (DatabaseEnvironment.class) {
            DatabaseEnvironment.initialize();
            DatabaseConfiguration target = DatabaseEnvironment.getConfig();
            try (Connection connection = DatabaseEnvironment.openConnection(target)) {
                ServerUndoHistory.run(connection, "customers", "customer deletion", tx ->
                        DatabaseTransactions.run(tx, transaction -> {
                            Customer current = findCustomer(transaction, expected.id());
                            if (!expected.equals(current)) {
                                throw stale("This customer");
                            }
                            try (PreparedStatement links = transaction.prepareStatement(
                                    "UPDATE filing_job_customers SET customer_id='',version=version+1 " +
                                            "WHERE customer_id=?");
                                 PreparedStatement documents = transaction.prepareStatement(
                                         "UPDATE filing_documents SET customer_id='',version=version+1 " +
                                                 "WHERE customer_id=?");
                                 PreparedStatement delete = transaction.prepareStatement(
                                         "DELETE FROM filing_customers WHERE customer_id=?")) {
                                links.setString(1, expected.id());
                                links.executeUpdate();
                                documents.setString(1, expected.id());
                                documents.executeUpdate();
                                delete.setString(1, expected.id());
                                delete.executeUpdate();
                            }
                        }));
            } catch (SQLException exception) {
                throw failure("Could not delete the customer", exception);
            }
        }
        IntegrationEvents.fireDataChanged();
    }

    public static String customerForJob(String jobUid) {
        if (OnlineWorkshopData.remote()) {
            return OnlineWorkshopData.call("customerForJob", String.class, jobUid);
        }
        DatabaseEnvironment.initialize();
        try (Connection connection = DatabaseEnvironment.openConnection()) {
            return customerForJob(connection, clean(jobUid));
        } catch (SQLException exception) {
            throw failure("Could not load this job's customer", exception);
        }
    }

    public static Map<String, String> listJobCustomers() {
        if (OnlineWorkshopData.remote()) {
            return OnlineWorkshopData.call("listJobCustomers", OnlineWorkshopData.stringMap());
        }
        DatabaseEnvironment.initialize();
        try (Connection connection = DatabaseEnvironment.openConnection();
             PreparedStatement query = connection.prepareStatement(
                     "SELECT job_uid,customer_id FROM filing_job_customers " +
                             "WHERE customer_id<>''");
             ResultSet rows = query.executeQuery()) {
            Map<String, String> result = new LinkedHashMap<>();
            while (rows.next()) {
                result.put(rows.getString(1), rows.getString(2));
            }
            return Map.copyOf(result);
        } catch (SQLException exception) {
            throw failure("Could not load job/customer links", exception);
        }
    }

    public static void setJobCustomer(String jobUid, String expectedCustomerId,
                                      String newCustomerId) {
        if (OnlineWorkshopData.remote()) {
            OnlineWorkshopData.run("setJobCustomer", jobUid, expectedCustomerId, newCustomerId);
            return;
        }
        synchronized (DatabaseEnvironment.class) {
            setJobCustomerOnActiveDatabase(jobUid, expectedCustomerId, newCustomerId);
        }
    }

    private static void setJobCustomerOnActiveDatabase(String jobUid,
                                                       String expectedCustomerId, String newCustomerId) {
        String job = required(jobUid, "Saved job", 100);
        String customer = clean(newCustomerId);
        DatabaseEnvironment.initialize();
        DatabaseConfiguration target = DatabaseEnvironment.getConfig();
        int[] revision = new int[1];
        try (Connection connection = DatabaseEnvironment.openConnection(target)) {
            DatabaseTransactions.run(connection, transaction -> {
                DatabaseTransactions.lockWrites(transaction, "filing_job_customers");
                validateLinks(transaction, job, customer);
                if (!FilingStore.customerForJob(transaction, job).equals(clean(expectedCustomerId))) {
                    throw stale("The job's customer");
                }
                writeJobCustomer(transaction, job, customer);
                revision[0] = jobCustomerVersion(transaction, job);
            });
        } catch (SQLException exception) {
            throw failure("Could not confirm the job's customer. Reload before retrying", exception);
        }
    }

    public static Customer findCustomer(Connection connection, String id) throws SQLException {
        try (PreparedStatement query = connection.prepareStatement(
                "SELECT " + CUSTOMER_COLUMNS + " FROM filing_customers WHERE customer_id=?")) {
            query.setString(1, id);
            try (ResultSet rows = query.executeQuery()) {
                return rows.next() ? customer(rows) : null;
            }
        }
    }

    public static void applySyncedCustomer(Connection connection, Customer value) throws SQLException {
        Customer current = findCustomer(connection, value.id());
        restoreCustomer(connection, value, current == null ? 1 : current.version() + 1);
    }

    public static void restoreCustomer(Connection connection, Customer value, int version)
            throws SQLException {
        writeCustomer(connection, new Customer(value.id(), value.name(), value.accountReference(),
                value.email(), value.phone(), value.address(), value.notes(), version),
                " ON CONFLICT(customer_id) DO UPDATE SET name=excluded.name," +
                        "account_reference=excluded.account_reference,email=excluded.email," +
                        "phone=excluded.phone,address=excluded.address,notes=excluded.notes," +
                        "version=excluded.version");
    }

    public static void restoreCustomerLink(Connection connection, String jobUid,
                                           String customerId) throws SQLException {
        writeJobCustomer(connection, jobUid, customerId);
    }

    public static void applySyncedCustomerLink(Connection connection, String jobUid,
                                               String customerId) throws SQLException {
        validateLinks(connection, jobUid, customerId);
        writeJobCustomer(connection, jobUid, customerId);
    }

    static DatabaseConfiguration writableConfig() {
        DatabaseEnvironment.initialize();
        synchronized (DatabaseEnvironment.class) {
            return DatabaseEnvironment.getConfig();
        }
    }

    private static void validateLinks(Connection connection, String jobUid, String customerId)
            throws SQLException {
        if (!jobUid.isBlank()) {
            requireExists(connection, "jobs", "job_uid", jobUid,
                    "The selected job no longer exists.");
        }
        if (!customerId.isBlank()) {
            requireExists(connection, "filing_customers", "customer_id", customerId,
                    "The selected customer no longer exists.");
        }
    }

    private static void requireExists(Connection connection, String table, String column,
                                      String id, String message) throws SQLException {
        try (PreparedStatement query = connection.prepareStatement(
                "SELECT 1 FROM " + table + " WHERE " + column + "=?")) {
            query.setString(1, id);
            try (ResultSet rows = query.executeQuery()) {
                if (!rows.next()) {
                    throw new IllegalArgumentException(message);
                }
            }
        }
    }

    public static String customerForJob(Connection connection, String jobUid) throws SQLException {
        try (PreparedStatement query = connection.prepareStatement(
                "SELECT customer_id FROM filing_job_customers WHERE job_uid=?")) {
            query.setString(1, jobUid);
            try (ResultSet rows = query.executeQuery()) {
                return rows.next() ? rows.getString(1) : "";
            }
        }
    }

    private static void writeJobCustomer(Connection connection, String jobUid, String customerId)
            throws SQLException {
        try (PreparedStatement insert = connection.prepareStatement("""
                INSERT INTO filing_job_customers(job_uid,customer_id,version) VALUES (?,?,1)
                ON CONFLICT(job_uid) DO UPDATE SET customer_id=excluded.customer_id,version=filing_job_customers.version+1
                """)) {
            insert.setString(1, jobUid);
            insert.setString(2, customerId);
            insert.executeUpdate();
        }
    }

    private static int jobCustomerVersion(Connection connection, String jobUid) throws SQLException {
        try (PreparedStatement query = connection.prepareStatement(
                "SELECT version FROM filing_job_customers WHERE job_uid=?")) {
            query.setString(1, jobUid);
            try (ResultSet rows = query.executeQuery()) {
                if (!rows.next()) {
                    throw new SQLException("The saved job/customer link is missing.");
                }
                return rows.getInt(1);
            }
        }
    }

    static void mirrorJobCustomer(Connection connection, String jobUid, String customerId,
                                  int version) throws SQLException {
        try (PreparedStatement insert = connection.prepareStatement("""
                INSERT INTO filing_job_customers(job_uid,customer_id,version) VALUES (?,?,?)
                ON CONFLICT(job_uid) DO UPDATE SET customer_id=excluded.customer_id,version=excluded.version
                WHERE filing_job_customers.version < excluded.version
                """)) {
            insert.setString(1, jobUid);
            insert.setString(2, customerId);
            insert.setInt(3, version);
            insert.executeUpdate();
        }
    }

    private static Document document(ResultSet rows) throws SQLException {
        return new Document(rows.getString(1), rows.getString(2), rows.getString(3),
                rows.getString(4), rows.getLong(5), rows.getString(6), rows.getString(7),
                rows.getString(8), rows.getString(9), rows.getString(10), rows.getString(11),
                rows.getInt(12) != 0, rows.getInt(13), rows.getString(14));
    }

    private static Customer customer(ResultSet rows) throws SQLException {
        return new Customer(rows.getString(1), rows.getString(2), rows.getString(3),
                rows.getString(4), rows.getString(5), rows.getString(6), rows.getString(7),
                rows.getInt(8));
    }

    private static void insertDocument(Connection connection, Document value) throws SQLException {
        writeDocument(connection, value, "");
    }

    static void upsertDocument(Connection connection, Document value) throws SQLException {
        writeDocument(connection, value,
                " ON CONFLICT(document_id) DO UPDATE SET title=excluded.title," +
                        "category=excluded.category,notes=excluded.notes," +
                        "job_uid=excluded.job_uid,customer_id=excluded.customer_id," +
                        "archived=excluded.archived,version=excluded.version," +
                        "folder_id=excluded.folder_id " +
                        "WHERE filing_documents.version <= excluded.version");
    }

    private static void writeDocument(Connection connection, Document value, String suffix)
            throws SQLException {
        try (PreparedStatement insert = connection.prepareStatement(
                "INSERT INTO filing_documents(" + DOCUMENT_COLUMNS + ") " +
                        "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)" + suffix)) {
            insert.setString(1, value.id());
            insert.setString(2, value.title());
            insert.setString(3, value.filename());
            insert.setString(4, value.mediaType());
            insert.setLong(5, value.byteSize());
            insert.setString(6, value.sha256());
            insert.setString(7, value.createdAt());
            insert.setString(8, value.category());
            insert.setString(9, value.notes());
            insert.setString(10, value.jobUid());
            insert.setString(11, value.customerId());
            insert.setInt(12, value.archived() ? 1 : 0);
            insert.setInt(13, value.version());
            insert.setString(14, clean(value.folderId()));
            insert.executeUpdate();
        }
    }

    private static void insertCustomer(Connection connection, Customer value) throws SQLException {
        writeCustomer(connection, value, "");
    }

    private static void upsertCustomer(Connection connection, Customer value) throws SQLException {
        writeCustomer(connection, value,
                " ON CONFLICT(customer_id) DO UPDATE SET name=excluded.name," +
                        "account_reference=excluded.account_reference,email=excluded.email," +
                        "phone=excluded.phone,address=excluded.address,notes=excluded.notes," +
                        "version=excluded.version " +
                        "WHERE filing_customers.version <= excluded.version");
    }

    private static void writeCustomer(Connection connection, Customer value, String suffix)
            throws SQLException {
        try (PreparedStatement insert = connection.prepareStatement(
                "INSERT INTO filing_customers(" + CUSTOMER_COLUMNS + ") " +
                        "VALUES (?,?,?,?,?,?,?,?)" + suffix)) {
            insert.setString(1, value.id());
            insert.setString(2, value.name());
            insert.setString(3, value.accountReference());
            insert.setString(4, value.email());
            insert.setString(5, value.phone());
            insert.setString(6, value.address());
            insert.setString(7, value.notes());
            insert.setInt(8, value.version());
            insert.executeUpdate();
        }
    }

    private record ImportFile(Document document, byte[] bytes) {}

    private static ImportFile readImport(Path path, String jobUid, String customerId,
                                         long remainingBatchBytes) {
        if (path == null || !Files.isRegularFile(path)) {
            throw new IllegalArgumentException("Every scan must be a readable file.");
        }
        String filename = required(path.getFileName().toString(), "Filename", 240);
        try {
            BasicFileAttributes before = Files.readAttributes(path, BasicFileAttributes.class);
            if (before.size() > MAX_FILE_BYTES) {
                throw new IllegalArgumentException(
                        filename + " exceeds the 25 MiB per-file limit.");
            }
            if (before.size() > remainingBatchBytes) {
                throw new IllegalArgumentException(
                        "Choose no more than 100 MiB of scans at a time. No files were imported.");
            }
            long permittedBytes = Math.min(MAX_FILE_BYTES, remainingBatchBytes);
            byte[] bytes;
            try (InputStream input = Files.newInputStream(path)) {
                bytes = input.readNBytes((int) permittedBytes + 1);
            }
            if (bytes.length > MAX_FILE_BYTES) {
                throw new IllegalArgumentException(
                        filename + " exceeds the 25 MiB per-file limit.");
            }
            if (bytes.length > remainingBatchBytes) {
                throw new IllegalArgumentException(
                        "Choose no more than 100 MiB of scans at a time. No files were imported.");
            }
            BasicFileAttributes after = Files.readAttributes(path, BasicFileAttributes.class);
            if (before.size() != bytes.length || before.size() != after.size()
                    || !before.lastModifiedTime().equals(after.lastModifiedTime())
                    || !Objects.equals(before.fileKey(), after.fileKey())) {
                throw new IllegalArgumentException(
                        filename + " changed while it was being copied. " +
                                "Wait for scanning to finish and try again. No scans were imported.");
            }
            String mediaType = mediaType(filename, bytes);
            String title = filename.substring(0, filename.lastIndexOf('.'));
            if (title.isBlank()) {
                title = filename;
            }
            return new ImportFile(new Document(UUID.randomUUID().toString(), title, filename, mediaType,
                    bytes.length, sha256(bytes), Instant.now().toString(), "Unfiled", "",
                    jobUid, customerId, false, 1), bytes);
        } catch (IOException exception) {
            throw new IllegalStateException("Could not read " + filename + ". No scans were imported.",
                    exception);
        }
    }

    private static String mediaType(String filename, byte[] bytes) {
        String lower = filename.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".pdf") && starts(bytes, 0x25, 'P', 'D', 'F', '-')) {
            return "application/pdf";
        }
        if (lower.endsWith(".png") && starts(bytes, 137, 80, 78, 71, 13, 10, 26, 10)) {
            return "image/png";
        }
        if ((lower.endsWith(".jpg") || lower.endsWith(".jpeg"))
                && starts(bytes, 0xff, 0xd8, 0xff)) {
            return "image/jpeg";
        }
        if ((lower.endsWith(".tif") || lower.endsWith(".tiff"))
                && (starts(bytes, 'I', 'I', 42, 0) || starts(bytes, 'M', 'M', 0, 42))) {
            return "image/tiff";
        }
        throw new IllegalArgumentException(
                filename + " is not a recognised PDF, PNG, JPEG or TIFF scan. No scans were imported.");
    }

    private static boolean starts(byte[] bytes, int... prefix) {
        if (bytes.length < prefix.length) {
            return false;
        }
        for (int index = 0; index < prefix.length; index++) {
            if ((bytes[index] & 0xff) != prefix[index]) {
                return false;
            }
        }
        return true;
    }

    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable.", exception);
        }
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }

    private static String required(String value, String label, int limit) {
        String result = limited(value, label, limit);
        if (result.isBlank()) {
            throw new IllegalArgumentException(label + " is required.");
        }
        return result;
    }

    private static String limited(String value, String label, int limit) {
        String result = clean(value);
        if (result.length() > limit) {
            throw new IllegalArgumentException(label + " is too long (maximum " + limit + " characters).");
        }
        if (result.indexOf('\u0000') >= 0) {
            throw new IllegalArgumentException(label + " contains an invalid character.");
        }
        return result;
    }

    private static IllegalStateException stale(String entity) {
        return new IllegalStateException(
                entity + " changed since you opened it. Reload before saving; your changes were not written.");
    }

    private static IllegalStateException failure(String message, SQLException exception) {
        return new IllegalStateException(message + ": " + exception.getMessage(), exception);
    }

    private static Document withPlacement(Document document,
                                          FilingFolderSqlStore.Placement placement) {
        return new Document(document.id(), document.title(), document.filename(), document.mediaType(),
                document.byteSize(), document.sha256(), document.createdAt(), document.category(),
                document.notes(), placement.jobUid(), document.customerId(), document.archived(),
                document.version(), placement.folderId());
    }
}
