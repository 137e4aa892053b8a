package com.example.plasmaplanner.persistence.database;

import com.example.plasmaplanner.gateway.OnlineWorkshopProtocol;
import com.example.plasmaplanner.security.DeviceGrant;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFilePermissions;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import static com.example.plasmaplanner.gateway.OnlineWorkshopProtocol.JSON;

public final class OnlineFilingOperations {
    private static final int MAX_REQUEST_BYTES = 32 * 1024 * 1024;
    private static final Set<String> READS = Set.of(
            "listFolders", "listDocuments",
            "listCustomers", "readOriginal", "customerForJob",
            "listJobCustomers");
    private static final Set<String> WRITES = Set.of(
            "createFolder", "updateFolder", "renameFolder", "moveFolder",
            "deleteFolder", "updateDocument",
            "saveCustomer", "deleteCustomer", "setJobCustomer",
            "saveGeneratedPdfs", "importFiles", "importUploadedFiles",
            "saveUploadedGeneratedPdfs");

    private OnlineFilingOperations() {
    }

    public record UploadedFile(String filename, String mediaType, String base64) {
    }

    public record UploadReference(String uploadId) {
    }

    public record UploadedGeneratedPdf(
            String uploadId, String kind, String sourceKey, String title, List<String> jobUids) {
    }

    public static boolean supports(String operation) {
        return operation != null && (READS.contains(operation) || WRITES.contains(operation));
    }

    public static boolean isWrite(String operation) {
        return operation != null && WRITES.contains(operation);
    }

    public static JsonElement execute(Connection connection, DeviceGrant grant, String operation, JsonArray args)
            throws SQLException {
        if (!supports(operation)) throw new IllegalArgumentException("Unsupported filing operation.");
        Objects.requireNonNull(connection, "A server connection is required.");
        Objects.requireNonNull(grant, "A device grant is required.");
        if (args == null || args.toString().getBytes(StandardCharsets.UTF_8).length > MAX_REQUEST_BYTES) {
            throw new IllegalArgumentException(
                    "The filing request exceeds the 32 MiB limit.");
        }
        return switch (operation) {
            case "listFolders" -> {
                OnlineWorkshopProtocol.requireArguments(args, 0);
                grant.require("filing.read");
                yield JSON.toJsonTree(FilingStore.listFolders());
            }
            case "listDocuments" -> {
                OnlineWorkshopProtocol.requireArguments(args, 0);
                grant.require("filing.read");
                yield JSON.toJsonTree(FilingStore.listDocuments());
            }
            case "listCustomers" -> {
                OnlineWorkshopProtocol.requireArguments(args, 0);
                grant.require("customers.read");
                yield JSON.toJsonTree(FilingStore.listCustomers());
            }
            case "readOriginal" -> {
                OnlineWorkshopProtocol.requireArguments(args, 1);
                grant.require("filing.read");
                yield JSON.toJsonTree(FilingStore.readOriginal(OnlineWorkshopProtocol.text(args, 0)));
            }
            case "createFolder" -> {
                OnlineWorkshopProtocol.requireArguments(args, 2);
                filing(grant, "create");
                lockFiling(connection);
                requireFolderJobAccess(connection, grant, OnlineWorkshopProtocol.text(args, 0));
                yield JSON.toJsonTree(FilingStore.createFolder(
                        OnlineWorkshopProtocol.text(args, 0), OnlineWorkshopProtocol.text(args, 1)));
            }
            case "updateFolder", "renameFolder", "moveFolder" -> {
                OnlineWorkshopProtocol.requireArguments(args, operation.equals("updateFolder") ? 3 : 2);
                filing(grant, "update");
                lockFiling(connection);
                FilingStore.Folder expected =
                        OnlineWorkshopProtocol.argument(args, 0, FilingStore.Folder.class);
                FilingStore.Folder current = currentFolder(connection, expected);
                String parent = operation.equals("renameFolder") ? current.parentId()
                        : OnlineWorkshopProtocol.text(args, 1);
                String name = operation.equals("moveFolder") ? current.name()
                        : OnlineWorkshopProtocol.text(args, operation.equals("updateFolder") ? 2 : 1);
                requireFolderJobAccess(connection, grant, current.id());
                requireFolderJobAccess(connection, grant, parent);
                yield JSON.toJsonTree(FilingStore.updateFolder(current, parent, name));
            }
            case "deleteFolder" -> {
                OnlineWorkshopProtocol.requireArguments(args, 1);
                filing(grant, "archive");
                lockFiling(connection);
                FilingStore.Folder expected =
                        OnlineWorkshopProtocol.argument(args, 0, FilingStore.Folder.class);
                FilingStore.Folder current = currentFolder(connection, expected);
                requireFolderJobAccess(connection, grant, current.id());
                FilingStore.deleteFolder(current);
                yield JsonNull.INSTANCE;
            }
            case "updateDocument" -> updateDocument(connection, grant, args);
            case "saveCustomer" -> {
                OnlineWorkshopProtocol.requireArguments(args, 1);
                grant.require("customers.read");
                FilingStore.Customer expected =
                        OnlineWorkshopProtocol.argument(args, 0, FilingStore.Customer.class);
                if (expected == null) {
                    throw new IllegalArgumentException("Enter customer details.");
                }
                boolean creating = clean(expected.id()).isBlank();
                grant.require(creating ? "customers.create" : "customers.update");
                DatabaseTransactions.lockWrites(connection, "filing_customers");
                if (!creating) {
                    FilingStore.Customer current = FilingStore.findCustomer(connection, expected.id());
                    if (current == null || current.version() != expected.version()) {
                        throw stale("This customer");
                    }
                }
                yield JSON.toJsonTree(FilingStore.saveCustomer(expected));
            }
            case "deleteCustomer" -> {
                OnlineWorkshopProtocol.requireArguments(args, 1);
                grant.require("customers.read");
                grant.require("customers.delete");
                DatabaseTransactions.lockWrites(
                        connection,
                        List.of("filing_customers", "filing_job_customers", "filing_documents"));
                FilingStore.Customer expected =
                        OnlineWorkshopProtocol.argument(args, 0, FilingStore.Customer.class);
                if (expected == null || !expected.equals(FilingStore.findCustomer(connection, expected.id()))) {
                    throw stale("This customer");
                }
                if (hasCustomerLink(connection, "filing_documents", expected.id())) {
                    filing(grant, "update");
                }
                if (hasCustomerLink(connection, "filing_job_customers", expected.id())) {
                    jobAssociation(grant);
                }
                FilingStore.deleteCustomer(expected);
                yield JsonNull.INSTANCE;
            }
            case "customerForJob" -> {
                OnlineWorkshopProtocol.requireArguments(args, 1);
                jobCustomerRead(grant);
                yield JSON.toJsonTree(FilingStore.customerForJob(OnlineWorkshopProtocol.text(args, 0)));
            }
            case "listJobCustomers" -> {
                OnlineWorkshopProtocol.requireArguments(args, 0);
                jobCustomerRead(grant);
                yield JSON.toJsonTree(FilingStore.listJobCustomers());
            }
            case "setJobCustomer" -> {
                OnlineWorkshopProtocol.requireArguments(args, 3);
                jobCustomerRead(grant);
                grant.require("jobs.update");
                FilingStore.setJobCustomer(
                        OnlineWorkshopProtocol.text(args, 0),
                        OnlineWorkshopProtocol.text(args, 1),
                        OnlineWorkshopProtocol.text(args, 2));
                yield JsonNull.INSTANCE;
            }
            case "saveGeneratedPdfs" -> {
                OnlineWorkshopProtocol.requireArguments(args, 1);
                filing(grant, "create");
                jobAssociation(grant);
                List<FilingStore.GeneratedPdf> pdfs =
                        OnlineWorkshopProtocol.list(args, 0, FilingStore.GeneratedPdf.class);
                yield saveGeneratedPdfs(connection, grant, pdfs);
            }
            case "saveUploadedGeneratedPdfs" -> {
                OnlineWorkshopProtocol.requireArguments(args, 1);
                filing(grant, "create");
                jobAssociation(grant);
                List<UploadedGeneratedPdf> uploads =
                        OnlineWorkshopProtocol.list(args, 0, UploadedGeneratedPdf.class);
                List<FilingStore.GeneratedPdf> pdfs = new ArrayList<>();
                long total = 0;
                for (UploadedGeneratedPdf upload : uploads) {
                    byte[] bytes = readUploadedPdf(upload.uploadId(),
                            FilingStore.MAX_BATCH_BYTES - total);
                    total += bytes.length;
                    pdfs.add(new FilingStore.GeneratedPdf(upload.kind(), upload.sourceKey(),
                            upload.title(), bytes, upload.jobUids()));
                }
                yield saveGeneratedPdfs(connection, grant, pdfs);
            }
            case "importUploadedFiles" -> {
                OnlineWorkshopProtocol.requireArguments(args, 4);
                filing(grant, "create");
                String job = OnlineWorkshopProtocol.text(args, 1);
                String customer = OnlineWorkshopProtocol.text(args, 2);
                String folder = OnlineWorkshopProtocol.text(args, 3);
                requireImportAccess(connection, grant, job, customer, folder);
                List<UploadReference> uploads =
                        OnlineWorkshopProtocol.list(args, 0, UploadReference.class);
                if (uploads.isEmpty()) {
                    throw new IllegalArgumentException("Choose at least one scan.");
                }
                List<Path> paths = new ArrayList<>();
                for (UploadReference upload : uploads) {
                    paths.add(ServerRequestContext.upload(upload.uploadId()));
                }
                yield JSON.toJsonTree(FilingStore.importFiles(
                        paths,
                        job,
                        customer,
                        folder));
            }
            case "importFiles" -> importFiles(connection, grant, args);
            default -> throw new IllegalArgumentException("Unsupported filing operation.");
        };
    }

    private static JsonElement saveGeneratedPdfs(
            Connection connection, DeviceGrant grant, List<FilingStore.GeneratedPdf> pdfs)
            throws SQLException {
        if (pdfs == null || pdfs.stream().anyMatch(Objects::isNull)) {
            throw new IllegalArgumentException("Every generated document must contain PDF "
                    + "bytes and saved job identities.");
        }
        DatabaseTransactions.lockWrites(connection, "filing_job_customers");
        lockFiling(connection);
        for (FilingStore.GeneratedPdf pdf : pdfs) {
            for (String job : pdf.jobUids()) {
                if (!FilingStore.customerForJob(connection, job).isBlank()) {
                    grant.require("customers.read");
                }
            }
        }
        return JSON.toJsonTree(FilingStore.saveGeneratedPdfs(pdfs));
    }

    private static byte[] readUploadedPdf(String uploadId, long remaining) throws SQLException {
        Path path = ServerRequestContext.upload(uploadId);
        try {
            BasicFileAttributes before = Files.readAttributes(path, BasicFileAttributes.class);
            if (!before.isRegularFile() || before.size() > FilingStore.MAX_FILE_BYTES
                    || before.size() > remaining) {
                throw new IllegalArgumentException("Generated PDFs must be no larger than "
                        + "25 MiB each and 100 MiB per batch.");
            }
            byte[] bytes;
            try (InputStream input = Files.newInputStream(path)) {
                bytes = input.readNBytes((int) Math.min(FilingStore.MAX_FILE_BYTES, remaining) + 1);
            }
            BasicFileAttributes after = Files.readAttributes(path, BasicFileAttributes.class);
            if (bytes.length != before.size() || before.size() != after.size()
                    || !before.lastModifiedTime().equals(after.lastModifiedTime())
                    || !Objects.equals(before.fileKey(), after.fileKey())) {
                throw new IllegalArgumentException(
                        "The uploaded PDF changed before it could be filed. Upload it again.");
            }
            return bytes;
        } catch (IOException error) {
            throw new IllegalStateException("Could not read the uploaded PDF. Upload it again; "
                    + "no originals were changed.", error);
        }
    }

    private static JsonElement updateDocument(
            Connection connection, DeviceGrant grant, JsonArray args) throws SQLException {
        OnlineWorkshopProtocol.requireArguments(args, 7, 8);
        filing(grant, "update");
        lockFiling(connection);
        FilingStore.Document expected =
                OnlineWorkshopProtocol.argument(args, 0, FilingStore.Document.class);
        FilingStore.Document current = currentDocument(connection, expected);
        String job = OnlineWorkshopProtocol.text(args, 4);
        String customer = OnlineWorkshopProtocol.text(args, 5);
        boolean archived = OnlineWorkshopProtocol.bool(args, 6);
        if (archived != current.archived()) grant.require("filing.archive");
        String folder = args.size() == 8 ? OnlineWorkshopProtocol.text(args, 7)
                : clean(job).equals(clean(current.jobUid())) ? current.folderId()
                : clean(job).isBlank() ? "system:general"
                : FilingStore.jobFolderId(job);
        FilingFolderSqlStore.Placement placement =
                FilingFolderSqlStore.placement(connection, folder, job);
        if (!placement.jobUid().equals(clean(current.jobUid()))) jobAssociation(grant);
        if (!clean(customer).equals(clean(current.customerId()))) grant.require("customers.read");
        return JSON.toJsonTree(args.size() == 8
                ? FilingStore.updateDocument(current, OnlineWorkshopProtocol.text(args, 1),
                OnlineWorkshopProtocol.text(args, 2), OnlineWorkshopProtocol.text(args, 3),
                job, customer, archived, folder)
                : FilingStore.updateDocument(current, OnlineWorkshopProtocol.text(args, 1),
                OnlineWorkshopProtocol.text(args, 2), OnlineWorkshopProtocol.text(args, 3),
                job, customer, archived));
    }

    private static JsonElement importFiles(
            Connection connection, DeviceGrant grant, JsonArray args) throws SQLException {
        OnlineWorkshopProtocol.requireArguments(args, 3, 4);
        filing(grant, "create");
        String job = OnlineWorkshopProtocol.text(args, 1);
        String customer = OnlineWorkshopProtocol.text(args, 2);
        String folder = args.size() == 4 ? OnlineWorkshopProtocol.text(args, 3)
                : clean(job).isBlank() ? "system:general" : FilingStore.jobFolderId(job);
        requireImportAccess(connection, grant, job, customer, folder);
        List<UploadedFile> uploads = OnlineWorkshopProtocol.list(args, 0, UploadedFile.class);
        if (uploads == null || uploads.isEmpty()) {
            throw new IllegalArgumentException("Choose at least one scan.");
        }
        Path directory = null;
        try {
            directory = privateDirectory();
            List<Path> paths = new ArrayList<>();
            long total = 0;
            for (int index = 0; index < uploads.size(); index++) {
                UploadedFile upload = uploads.get(index);
                if (upload == null) {
                    throw new IllegalArgumentException(
                            "Every scan must contain uploaded bytes.");
                }
                String filename = uploadFilename(upload.filename());
                if (upload.mediaType() != null && (
                        upload.mediaType().length() > 120
                                || upload.mediaType().indexOf('\u0000') >= 0)) {
                    throw new IllegalArgumentException("The uploaded media type is invalid.");
                }
                byte[] bytes = uploadBytes(upload.base64());
                total += bytes.length;
                if (total > MAX_REQUEST_BYTES) {
                    throw new IllegalArgumentException("The upload exceeds the 32 MiB request limit.");
                }
                Path file = Files.createDirectory(directory.resolve(Integer.toString(index)))
                        .resolve(filename);
                Files.write(file, bytes);
                paths.add(file);
            }
            return JSON.toJsonTree(FilingStore.importFiles(paths, job, customer, folder));
        } catch (IOException error) {
            throw new IllegalStateException("Could not prepare the uploaded scans. No files were imported.", error);
        } finally {
            if (directory != null) removeDirectory(directory);
        }
    }

    private static void requireImportAccess(
            Connection connection, DeviceGrant grant, String job, String customer, String folder)
            throws SQLException {
        lockFiling(connection);
        FilingFolderSqlStore.Placement placement =
                FilingFolderSqlStore.placement(connection, folder, job);
        if (!placement.jobUid().isBlank()) jobAssociation(grant);
        if (!clean(customer).isBlank()) grant.require("customers.read");
    }

    private static Path privateDirectory() throws IOException {
        try {
            return Files.createTempDirectory(
                    "workshop-online-import-",
                    PosixFilePermissions.asFileAttribute(
                            PosixFilePermissions.fromString("rwx------")));
        } catch (UnsupportedOperationException error) {
            return Files.createTempDirectory("workshop-online-import-");
        }
    }

    private static void removeDirectory(Path directory) {
        try (Stream<Path> files = Files.walk(directory)) {
            for (Path file : files.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(file);
            }
        } catch (IOException ignored) {
            // Best-effort cleanup of the temporary import directory.
        }
    }

    private static String uploadFilename(String filename) {
        if (filename == null || filename.isBlank() || filename.length() > 240
                || !filename.equals(filename.trim())
                || filename.equals(".") || filename.equals("..")
                || filename.indexOf('/') >= 0 || filename.indexOf('\\') >= 0
                || filename.indexOf(':') >= 0
                || filename.chars().anyMatch(character -> character < 32 || character == 127)) {
            throw new IllegalArgumentException(
                    "An uploaded scan requires a filename without a directory path.");
        }
        return filename;
    }

    private static byte[] uploadBytes(String value) {
        // Longest base64 text that can encode a 25 MiB payload.
        if (value == null || value.length() > (FilingStore.MAX_FILE_BYTES + 2) / 3 * 4) {
            throw new IllegalArgumentException("Every uploaded scan must be base64 data no "
                    + "larger than 25 MiB.");
        }
        try {
            byte[] bytes = Base64.getDecoder().decode(value);
            if (bytes.length > FilingStore.MAX_FILE_BYTES) {
                throw new IllegalArgumentException("An uploaded scan exceeds the 25 MiB limit.");
            }
            return bytes;
        } catch (IllegalArgumentException error) {
            throw new IllegalArgumentException("Every uploaded scan must be valid base64 data "
                    + "no larger than 25 MiB.", error);
        }
    }

    private static FilingStore.Folder currentFolder(
            Connection connection, FilingStore.Folder expected) throws SQLException {
        if (expected == null) throw new IllegalArgumentException("Choose a folder.");
        for (FilingStore.Folder folder : FilingFolderSqlStore.list(connection)) {
            if (folder.id().equals(expected.id())) {
                if (!folder.equals(expected)) throw stale("This folder");
                return folder;
            }
        }
        throw stale("This folder");
    }

    private static FilingStore.Document currentDocument(
            Connection connection, FilingStore.Document expected) throws SQLException {
        if (expected == null) throw new IllegalArgumentException("Choose a document.");
        for (FilingStore.Document document : FilingStore.listDocuments(connection)) {
            if (document.id().equals(expected.id())) {
                if (!document.equals(expected)) throw stale("This document");
                return document;
            }
        }
        throw stale("This document");
    }

    private static boolean hasCustomerLink(
            Connection connection, String table, String customerId) throws SQLException {
        try (PreparedStatement query = connection.prepareStatement(
                "SELECT 1 FROM " + table + " WHERE customer_id=?")) {
            query.setString(1, customerId);
            try (ResultSet rows = query.executeQuery()) {
                return rows.next();
            }
        }
    }

    private static void requireFolderJobAccess(
            Connection connection, DeviceGrant grant, String folderId) throws SQLException {
        if (FilingFolderSqlStore.ancestors(connection, folderId).stream()
                .anyMatch(folder -> !folder.jobUid().isBlank())) jobAssociation(grant);
    }

    private static void lockFiling(Connection connection) throws SQLException {
        DatabaseTransactions.lockWrites(
                connection,
                List.of("filing_folders", "filing_documents"));
    }

    private static void filing(DeviceGrant grant, String action) {
        grant.require("filing.read");
        grant.require("filing." + action);
    }

    private static void jobAssociation(DeviceGrant grant) {
        grant.require("jobs.read");
        grant.require("jobs.update");
    }

    private static void jobCustomerRead(DeviceGrant grant) {
        grant.require("jobs.read");
        grant.require("customers.read");
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }

    private static SQLException stale(String entity) {
        return new SQLException(entity
                + " changed since you opened it. Reload before saving; your changes were not written.");
    }
}
