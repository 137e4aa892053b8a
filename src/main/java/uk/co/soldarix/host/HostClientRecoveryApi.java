/*
 * Handles the client-recovery part of the workshop gateway API: requests under the recovery prefix
 * are answered here, and every other request goes to the next handler. Each recovery request lives
 * as a request.json file in its own folder under the host control directory, and every change is
 * rewritten atomically. An administrator creates a request; the target installation then polls for
 * it, begins an upload, sends chunks and finishes. A single background thread checks the archive
 * and moves the request to complete or failed. Host code later downloads, imports or marks the
 * archive delivered. Synchronized methods serialize every read-modify-write of request files, and
 * the verifying set stops one request from being queued twice.
 */
package uk.co.soldarix.host;

import com.example.plasmaplanner.backup.ClientRecoveryArchive;
import com.example.plasmaplanner.gateway.WorkshopGatewayServer;
import com.example.plasmaplanner.security.DeviceGrant;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

/**
 * Sits in front of another data handler and closes its own verification thread when closed.
 */
final class HostClientRecoveryApi implements WorkshopGatewayServer.DataHandler, AutoCloseable {
    static final String PREFIX = "/v1/client-recovery/";
    private final Path root; private final WorkshopGatewayServer.DataHandler next;
    /**
     * One daemon thread, so verifications run one after another and never keep the process alive.
     */
    private final ExecutorService verifier=Executors.newSingleThreadExecutor(r->{Thread t=new Thread(r,"client-recovery-verification");t.setDaemon(true);return t;});
    /**
     * Ids of requests whose verification is queued or running.
     */
    private final Set<String> verifying=ConcurrentHashMap.newKeySet();
    /**
     * Any request still saved as verifying, such as one left by an earlier run of the host, is
     * queued again here. Construction fails if the store holds more than 32 request folders.
     */
    HostClientRecoveryApi(HostDataDirectory data,WorkshopGatewayServer.DataHandler next) throws IOException { root=data.control().resolve("client-recovery"); this.next=next; ClientRecoveryArchive.privateDirectory(root); for(JsonObject request:requests()) if(text(request,"state").equals("verifying")) resumeVerification(text(request,"id")); }
    private static String text(JsonObject object,String name){return object.get(name).getAsString();}
    /**
     * The id passes through ClientRecoveryArchive.uuid before it is used as a folder name. A
     * request folder that is a symbolic link is rejected.
     */
    private Path directory(String id) throws IOException { Path path=root.resolve(ClientRecoveryArchive.uuid(id)); if(Files.isSymbolicLink(path)) throw new IOException("Invalid recovery storage."); return path; }
    /**
     * Recovery administration needs backup access plus both the backup.restore and sync.resolve
     * permissions.
     */
    private static void administrator(DeviceGrant grant){HostBackupApi.requireBackup(grant);grant.require("backup.restore");grant.require("sync.resolve");}
    /**
     * A missing file, a symlinked file or one over 16384 bytes is reported as an unknown request.
     */
    private JsonObject load(String id) throws IOException { Path file=directory(id).resolve("request.json"); if(!Files.isRegularFile(file,LinkOption.NOFOLLOW_LINKS)||Files.size(file)>16384L) throw new IOException("Unknown recovery request."); return JsonParser.parseString(Files.readString(file)).getAsJsonObject(); }
    /**
     * The JSON is written to a temp file in the same folder and forced to disk, then renamed over
     * request.json, so readers see either the old file or the new one whole. After a successful
     * move the finally block has nothing left to delete. On failure it removes the leftover temp
     * file.
     */
    private void save(JsonObject request) throws IOException { Path folder=directory(text(request,"id")); ClientRecoveryArchive.privateDirectory(folder); Path temp=Files.createTempFile(folder,".request-",".tmp"); try { ClientRecoveryArchive.privateFile(temp); Files.writeString(temp,request.toString()); try(FileChannel output=FileChannel.open(temp,StandardOpenOption.WRITE)){output.force(true);} Files.move(temp,folder.resolve("request.json"),StandardCopyOption.ATOMIC_MOVE,StandardCopyOption.REPLACE_EXISTING);} finally { Files.deleteIfExists(temp);} }
    /**
     * Folders are read in sorted name order, and only names of 36 hex or hyphen characters count.
     * Any such folder without a readable request makes the whole listing fail. The 33rd request
     * also fails it.
     */
    private List<JsonObject> requests() throws IOException { ArrayList<JsonObject> result=new ArrayList<>(); try(Stream<Path> directories=Files.list(root)){ for(Path path:directories.sorted().toList()) if(path.getFileName().toString().matches("[0-9a-f-]{36}")){result.add(load(path.getFileName().toString())); if(result.size()>32) throw new IOException("Recovery request storage needs administrator attention.");}} return result; }
    private static void sameBusiness(DeviceGrant grant,JsonObject request){ if(!grant.businessId().equals(text(request,"businessId"))) throw new SecurityException("Recovery belongs to a different workshop."); }
    /**
     * Besides the workshop check, the caller must be the exact device and installation named in
     * the request. Expiry counts from expiresAt itself: a call at that exact instant is already
     * expired.
     */
    private static void target(DeviceGrant grant,JsonObject request){ sameBusiness(grant,request); if(!grant.deviceId().equals(text(request,"deviceId"))||!grant.installationId().equals(text(request,"installationId"))) throw new SecurityException("Recovery is restricted to its requested installation."); if(!Instant.now().isBefore(Instant.parse(text(request,"expiresAt")))) throw new SecurityException("Recovery request expired; existing copies remain retained."); }
    /**
     * receivedBytes is the current length of upload.partial, or 0 once that file is gone, for
     * example after verification has moved it to archive.zip.
     */
    private JsonObject summary(JsonObject request) throws IOException { JsonObject response=request.deepCopy(); String id=text(request,"id"); Path partial=directory(id).resolve("upload.partial"); response.addProperty("receivedBytes",Files.isRegularFile(partial,LinkOption.NOFOLLOW_LINKS)?Files.size(partial):0L); response.addProperty("chunkBytes",HostBackupApi.MAX_CHUNK_BYTES); return response; }
    /**
     * The HTTP method is ignored for recovery paths. The capabilities response from the next
     * handler gains clientRecovery = 1.
     */
    @Override public JsonObject handle(DeviceGrant grant,String method,String path,byte[] body) throws Exception { if(!path.startsWith(PREFIX)){JsonObject response=next.handle(grant,method,path,body); if(path.equals("/v1/capabilities"))response.addProperty("clientRecovery",1); return response;} return recovery(grant,path,body); }

    /**
     * Synchronized on the instance, the same lock verify takes around its load and save.
     */
    private synchronized JsonObject recovery(DeviceGrant grant,String path,byte[] body) throws Exception {
        if(!grant.isCurrent(Instant.now()))throw new SecurityException("Current device access is required for recovery.");
        if(body.length>5_625_173)throw new IOException("Recovery request is too large.");
        // Every action, poll and list included, must send a JSON object body. The action is the
        // path after the prefix, so "/v1/client-recovery/chunk" gives "chunk".
        JsonObject input=JsonParser.parseString(new String(body,StandardCharsets.UTF_8)).getAsJsonObject(); String action=path.substring(PREFIX.length());
        // The selection always starts with the target installation, and duplicate sources
        // collapse, so comparison ignores order. For example, earlier sources {A,B,C} and new
        // {A,B}: without selectionRevision the call is refused; with it and host.serve, the old
        // request becomes superseded and a new one is made. New sources {A,D} throw. The
        // 16-request limit counts every stored request, superseded ones included. New requests
        // expire after seven days.
        if(action.equals("create")){
            // A matching open request is reused when unchanged, or superseded when it is unstarted and the new selection only narrows it.
            administrator(grant);String device=ClientRecoveryArchive.uuid(text(input,"deviceId"));String installation=text(input,"installationId");if(!installation.startsWith("managed:"))throw new IllegalArgumentException("Choose a managed installation.");String current=ClientRecoveryArchive.uuid(installation.substring(8));LinkedHashSet<String>selected=new LinkedHashSet<>();selected.add(current);if(input.has("sourceInstallations"))for(JsonElement item:input.getAsJsonArray("sourceInstallations"))selected.add(ClientRecoveryArchive.uuid(item.getAsString()));if(selected.size()>32)throw new IllegalArgumentException("Too many earlier installations.");List<JsonObject>existing=requests();for(JsonObject request:existing)if(grant.businessId().equals(text(request,"businessId"))&&device.equals(text(request,"deviceId"))&&installation.equals(text(request,"installationId"))&&!"superseded".equals(text(request,"state"))){LinkedHashSet<String>earlierSources=new LinkedHashSet<>(request.getAsJsonArray("sourceInstallations").asList().stream().map(JsonElement::getAsString).toList());boolean legacy=input.has("includeLegacy")&&input.get("includeLegacy").getAsBoolean();if(request.get("includeLegacy").getAsBoolean()==legacy&&selected.equals(earlierSources))return summary(request);if(!input.has("selectionRevision"))throw new IllegalArgumentException("Retain and review the existing source selection first.");grant.require("host.serve");ClientRecoveryArchive.uuid(text(input,"selectionRevision"));if(legacy||!earlierSources.containsAll(selected)||!"requested".equals(text(request,"state"))||request.has("bytes")||summary(request).get("receivedBytes").getAsLong()!=0)throw new IOException("Only an unstarted recovery may be narrowed; received copies are retained.");request.addProperty("state","superseded");request.add("selectionRevision",input.get("selectionRevision"));save(request);}if(existing.size()>=16)throw new IOException("Finish and review existing recovery requests first.");JsonObject request=new JsonObject();request.addProperty("id",UUID.randomUUID().toString());request.addProperty("businessId",grant.businessId());request.addProperty("deviceId",device);request.addProperty("installationId",installation);request.addProperty("requestedBy",grant.installationId());JsonArray sources=new JsonArray();selected.forEach(sources::add);request.add("sourceInstallations",sources);request.addProperty("includeLegacy",input.has("includeLegacy")&&input.get("includeLegacy").getAsBoolean());request.addProperty("createdAt",Instant.now().toString());request.addProperty("expiresAt",Instant.now().plus(Duration.ofDays(7)).toString());request.addProperty("state","requested");save(request);return summary(request);
        }
        // Returns the first open request for the caller's exact installation in folder order. A
        // failed request still counts as open. If it has expired, target throws instead of
        // skipping it. Each poll records lastPolledAt and queues verification again if it is not
        // queued.
        if(action.equals("poll")){JsonObject response=new JsonObject();response.addProperty("available",false);for(JsonObject request:requests())if(grant.businessId().equals(text(request,"businessId"))&&grant.deviceId().equals(text(request,"deviceId"))&&grant.installationId().equals(text(request,"installationId"))&&!Set.of("complete","delivered","superseded").contains(text(request,"state"))){target(grant,request);request.addProperty("lastPolledAt",Instant.now().toString());save(request);if(text(request,"state").equals("verifying")&&!verifying.contains(text(request,"id")))resumeVerification(text(request,"id"));response.addProperty("available",true);response.add("request",summary(request));break;}return response;}
        // Lists every request of the workshop in every state.
        if(action.equals("list")){administrator(grant);JsonObject response=new JsonObject();JsonArray list=new JsonArray();for(JsonObject request:requests())if(grant.businessId().equals(text(request,"businessId")))list.add(summary(request));response.add("requests",list);return response;}
        // All remaining actions name a request id in the body and must belong to the caller's
        // workshop.
        JsonObject request=load(text(input,"id"));sameBusiness(grant,request);Path folder=directory(text(request,"id"));Path partial=folder.resolve("upload.partial");
        // Only a verified archive can be read, in pieces of at most MAX_CHUNK_BYTES starting at
        // offset. An offset equal to the size returns empty data. The read loops until the buffer
        // is full or the file ends, and the copy keeps only the bytes actually read.
        if(action.equals("download")){administrator(grant);if(!text(request,"state").equals("complete"))throw new IOException("Recovery archive is not yet verified.");long offset=input.get("offset").getAsLong();long size=request.get("bytes").getAsLong();if(offset<0||offset>size)throw new IOException("Invalid recovery download offset.");JsonObject response=summary(request);try(FileChannel file=FileChannel.open(folder.resolve("archive.zip"),StandardOpenOption.READ,LinkOption.NOFOLLOW_LINKS)){file.position(offset);ByteBuffer chunk=ByteBuffer.allocate((int)Math.min(HostBackupApi.MAX_CHUNK_BYTES,size-offset));while(chunk.hasRemaining()&&file.read(chunk)!=-1) {}response.addProperty("data",Base64.getEncoder().encodeToString(Arrays.copyOf(chunk.array(),chunk.position())));}return response;}
        // Past this point only the target installation may act, and only before expiry.
        target(grant,request);if(Set.of("failed","superseded").contains(text(request,"state")))throw new IOException("Recovery verification failed; the source and received evidence are retained.");
        // Repeating begin with the same size and lowercase hex digest only returns the summary.
        // The first begin needs free space of at least the archive size plus 2147483648 bytes, and
        // any existing partial file must be an empty regular file. It then records the size and
        // digest and moves to uploading.
        if(action.equals("begin")){long size=input.get("bytes").getAsLong();String sha=text(input,"sha256");if(size<1||size>68719476736L||!sha.matches("[0-9a-f]{64}"))throw new IOException("Invalid recovery archive description.");if(request.has("bytes")&&(size!=request.get("bytes").getAsLong()||!sha.equals(text(request,"sha256"))))throw new IOException("This recovery already contains a different archive.");if(!request.has("bytes")){if(Files.getFileStore(folder).getUsableSpace()<size+2147483648L)throw new IOException("The host needs more free space before receiving recovery data.");if(Files.exists(partial,LinkOption.NOFOLLOW_LINKS)){if(!Files.isRegularFile(partial,LinkOption.NOFOLLOW_LINKS)||Files.size(partial)!=0)throw new IOException("An earlier unconfirmed upload needs review.");}else Files.createFile(partial);ClientRecoveryArchive.privateFile(partial);request.addProperty("bytes",size);request.addProperty("sha256",sha);request.addProperty("state","uploading");save(request);}return summary(request);}
        // A chunk must end within the declared size. An offset below the received length is a
        // retry: it must lie wholly inside received data and match it byte for byte. For example,
        // with 100 bytes received, 50 bytes at offset 40 are compared, while 50 bytes at offset 60
        // throw. Any other chunk must start exactly at the end, and it is forced to disk before
        // the reply.
        if(action.equals("chunk")){if(!text(request,"state").equals("uploading")||!request.has("bytes"))throw new IOException("Start this recovery upload first.");byte[] chunk=Base64.getDecoder().decode(text(input,"data"));long offset=input.get("offset").getAsLong();if(chunk.length==0||chunk.length>HostBackupApi.MAX_CHUNK_BYTES||offset<0||offset>request.get("bytes").getAsLong()-chunk.length)throw new IOException("Invalid recovery chunk.");try(FileChannel file=FileChannel.open(partial,StandardOpenOption.READ,StandardOpenOption.WRITE,LinkOption.NOFOLLOW_LINKS)){long received=file.size();if(offset<received){if(offset+chunk.length>received)throw new IOException("Recovery chunk overlaps unconfirmed data.");ByteBuffer saved=ByteBuffer.allocate(chunk.length);file.position(offset);while(saved.hasRemaining()&&file.read(saved)!=-1) {}if(!Arrays.equals(saved.array(),chunk))throw new IOException("A repeated recovery chunk changed content.");}else{if(offset!=received||Files.getFileStore(folder).getUsableSpace()<chunk.length+1073741824L)throw new IOException("Recovery upload offset or free space changed.");file.position(offset);ByteBuffer data=ByteBuffer.wrap(chunk);while(data.hasRemaining())file.write(data);file.force(true);}}return summary(request);}
        // Finishing again while verifying or complete just returns the summary. The verifying
        // state is saved before the job is queued, so a restart picks it up again.
        if(action.equals("finish")){if(text(request,"state").equals("complete")||text(request,"state").equals("verifying"))return summary(request);if(!request.has("bytes")||!Files.isRegularFile(partial,LinkOption.NOFOLLOW_LINKS)||Files.size(partial)!=request.get("bytes").getAsLong())throw new IOException("Recovery upload is incomplete.");request.addProperty("state","verifying");save(request);resumeVerification(text(request,"id"));return summary(request);}
        throw new IllegalArgumentException("Unknown client recovery action.");
    }

    /**
     * Set.add returns false for an id already queued or running, so no second job is submitted.
     */
    private void resumeVerification(String id){if(verifying.add(id))verifier.submit(()->verify(id));}
    /**
     * Returns null unless the request is complete.
     */
    synchronized Path completedArchive(String id) throws IOException{JsonObject request=load(id);return text(request,"state").equals("complete")?directory(id).resolve("archive.zip"):null;}
    /**
     * True only when the old request was superseded before any upload started and both requests
     * share workshop, device and installation. The new request's state is not checked.
     */
    synchronized boolean replacesUnstarted(String business,String oldId,String newId)throws IOException{JsonObject old=load(oldId),next=load(newId);return business.equals(text(old,"businessId"))&&business.equals(text(next,"businessId"))&&text(old,"deviceId").equals(text(next,"deviceId"))&&text(old,"installationId").equals(text(next,"installationId"))&&"superseded".equals(text(old,"state"))&&!old.has("bytes")&&summary(old).get("receivedBytes").getAsLong()==0;}
    /**
     * Uses the first complete request for that workshop, device and installation in folder order.
     * Its archive must be a regular, unlinked file of the recorded size. The returned copy adds
     * archivePath.
     */
    synchronized JsonObject sourceForImport(String business,String device,String installation) throws IOException{for(JsonObject request:requests())if(business.equals(text(request,"businessId"))&&device.equals(text(request,"deviceId"))&&installation.equals(text(request,"installationId"))&&"complete".equals(text(request,"state"))){Path archive=directory(text(request,"id")).resolve("archive.zip");if(!Files.isRegularFile(archive,LinkOption.NOFOLLOW_LINKS)||Files.isSymbolicLink(archive)||Files.size(archive)!=request.get("bytes").getAsLong())throw new IOException("The verified source archive is unavailable.");JsonObject result=request.deepCopy();result.addProperty("archivePath",archive.toString());return result;}throw new IOException("The selected laptop recovery has not completed; existing workshop remains retained.");}
    /**
     * Copies only a fixed set of status fields, plus the current received byte count.
     */
    synchronized JsonObject deliveryStatus(String business,String id)throws IOException{JsonObject request=load(id);if(!business.equals(text(request,"businessId")))throw new SecurityException("Recovery workshop changed.");JsonObject result=new JsonObject();for(String key:List.of("state","createdAt","expiresAt","lastPolledAt","bytes","verifiedAt","failureType"))if(request.has(key))result.add(key,request.get(key));result.add("receivedBytes",summary(request).get("receivedBytes"));return result;}
    /**
     * The delivered state is saved before archive.zip is deleted, and only for a complete request
     * with a matching digest.
     */
    synchronized void delivered(String id,String sha)throws IOException{JsonObject request=load(id);if(!text(request,"state").equals("complete")||!sha.equals(text(request,"sha256")))throw new IOException("Recovery delivery identity changed.");request.addProperty("state","delivered");save(request);Files.deleteIfExists(directory(id).resolve("archive.zip"));}

    /**
     * The lock is held only for loading and saving, so hashing and checking a large archive does
     * not block API calls. If archive.zip already exists, a move happened before the complete
     * state was saved, so that file is checked again. The request is reloaded before marking it
     * complete so changes made meanwhile, such as lastPolledAt, are kept. Any failure is saved as
     * failed with the exception's class name; an error while saving that state is dropped.
     */
    private void verify(String id){try{JsonObject request;synchronized(this){request=load(id);}Path folder=directory(id);Path completed=folder.resolve("archive.zip");Path archive=Files.isRegularFile(completed,LinkOption.NOFOLLOW_LINKS)?completed:folder.resolve("upload.partial");if(!ClientRecoveryArchive.sha256(archive).equals(text(request,"sha256")))throw new IOException("Archive checksum mismatch.");JsonObject manifest=ClientRecoveryArchive.verify(archive);if(!id.equals(text(manifest,"requestId"))||!text(request,"businessId").equals(text(manifest,"businessId"))||!text(request,"installationId").equals(text(manifest,"installationId")))throw new IOException("Recovery archive identity mismatch.");if(!archive.equals(completed))Files.move(archive,completed,StandardCopyOption.ATOMIC_MOVE);synchronized(this){request=load(id);request.addProperty("state","complete");request.addProperty("verifiedAt",Instant.now().toString());save(request);}}catch(Exception failure){synchronized(this){try{JsonObject request=load(id);request.addProperty("state","failed");request.addProperty("failureType",failure.getClass().getSimpleName());save(request);}catch(Exception ignored){}}}finally{verifying.remove(id);}}
    /**
     * Queued verifications are dropped and a running one is interrupted. Requests still saved as
     * verifying are queued again by the constructor.
     */
    @Override public void close(){verifier.shutdownNow();}
}
