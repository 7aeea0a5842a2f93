// Stand-in for an Exchange server's Web Services (EWS SOAP over HTTP), which can't be had here.
// It answers the operations the mail fetcher sends through ews-java-api: FindItem (sorted by
// DateTimeReceived, paged), GetItem (with MIME content), UpdateItem (read flag), DeleteItem,
// MoveItem and GetFolder (totals). The mailbox is a directory: each folder a subdirectory, each
// item an .eml file in it (received time = the file's modification time, read flag = a ".read"
// file beside it). JDK only, so it also starts as a single source file:
//   java stubs/standin/ews/EwsServer.java PORT MAILBOX_DIR
package standin.ews;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Requests are answered without any authentication, unlike Exchange, which rejects EWS requests
 * that carry no valid credentials; the ServerVersionInfo header is always the same, whatever
 * RequestServerVersion the request names.
 */
public class EwsServer {

	static final String M = "http://schemas.microsoft.com/exchange/services/2006/messages";
	static final String T = "http://schemas.microsoft.com/exchange/services/2006/types";
	static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";

	private final Path root;
	private final HttpServer server;

	public EwsServer(int port, Path root) throws IOException {
		this.root = root;
		Files.createDirectories(root.resolve("Inbox"));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		EwsServer s = new EwsServer(args.length > 0 ? Integer.parseInt(args[0]) : 8025, Path.of(args.length > 1 ? args[1] : "mailbox"));
		System.out.println("EWS stand-in on http://127.0.0.1:" + s.getPort() + "/EWS/Exchange.asmx, mailbox " + s.root.toAbsolutePath());
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		int status = 200;
		String body;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Element env = f.newDocumentBuilder().parse(new ByteArrayInputStream(ex.getRequestBody().readAllBytes())).getDocumentElement();
			Element op = child(child(env, "Body"), null);
			String name = op.getLocalName();
			StringBuilder sb = new StringBuilder();
			switch (name) {
			case "FindItem": findItem(op, sb); break;
			// GetItem ignores the requested ItemShape except for MIME content: every item comes
			// with the same set of properties, whatever BaseShape or AdditionalProperties name,
			// unlike Exchange, which returns what the shape asks for.
			case "GetItem": forItems(op, "GetItem", sb, (id, p, out) -> item(p, hasMime(op), true, out)); break;
			case "UpdateItem": updateItem(op, sb); break;
			case "DeleteItem": forItems(op, "DeleteItem", sb, (id, p, out) -> delete(p, op.getAttribute("DeleteType"))); break;
			case "MoveItem": forItems(op, "MoveItem", sb, (id, p, out) -> item(move(p, folder(child(child(op, "ToFolderId"), null))), false, false, out.append("<m:Items>")).append("</m:Items>")); break;
			case "GetFolder": getFolder(op, sb); break;
			// Only these six operations are answered; any other operation gets a SOAP fault with
			// status 500, whereas Exchange handles many more.
			default: throw new IllegalArgumentException("Operation not supported: " + name);
			}
			body = "<m:" + name + "Response xmlns:m=\"" + M + "\" xmlns:t=\"" + T + "\"><m:ResponseMessages>" + sb + "</m:ResponseMessages></m:" + name + "Response>";
		} catch (Exception e) {
			status = 500;
			body = "<s:Fault><faultcode>s:Client</faultcode><faultstring>" + esc(String.valueOf(e.getMessage())) + "</faultstring></s:Fault>";
		}
		byte[] out = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"" + SOAP + "\"><s:Header><h:ServerVersionInfo MajorVersion=\"14\" MinorVersion=\"3\" MajorBuildNumber=\"0\" MinorBuildNumber=\"0\" Version=\"Exchange2010_SP2\" xmlns:h=\"" + T + "\"/></s:Header><s:Body>" + body + "</s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		ex.sendResponseHeaders(status, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	interface ItemAction {
		void run(String id, Path item, StringBuilder out) throws Exception;
	}

	/** One response message per ItemId of the request; a missing item answers ErrorItemNotFound. */
	private void forItems(Element op, String name, StringBuilder sb, ItemAction action) throws Exception {
		for (Element idEl : children(child(op, "ItemIds"), "ItemId")) {
			String id = idEl.getAttribute("Id");
			Path p = itemPath(id);
			if (p == null) {
				error(sb, name, "ErrorItemNotFound", "The specified object was not found in the store.");
				continue;
			}
			StringBuilder out = new StringBuilder();
			action.run(id, p, out);
			sb.append("<m:").append(name).append("ResponseMessage ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode>");
			if ("GetItem".equals(name)) {
				sb.append("<m:Items>").append(out).append("</m:Items>");
			} else {
				sb.append(out);
			}
			sb.append("</m:").append(name).append("ResponseMessage>");
		}
	}

	private static void error(StringBuilder sb, String name, String code, String text) {
		sb.append("<m:").append(name).append("ResponseMessage ResponseClass=\"Error\"><m:MessageText>").append(esc(text))
				.append("</m:MessageText><m:ResponseCode>").append(code).append("</m:ResponseCode><m:DescriptiveLinkKey>0</m:DescriptiveLinkKey></m:")
				.append(name).append("ResponseMessage>");
	}

	private void findItem(Element op, StringBuilder sb) throws Exception {
		Path dir = folder(child(child(op, "ParentFolderIds"), null));
		if (dir == null) {
			error(sb, "FindItem", "ErrorFolderNotFound", "The specified folder could not be found in the store.");
			return;
		}
		List<Path> items = items(dir);
		// Only a sort on item:DateTimeReceived is applied, and a Restriction is ignored, so
		// FindItem here always returns every .eml item of the folder; Exchange sorts by any field
		// the SortOrder names and applies the Restriction.
		Element order = child(child(op, "SortOrder"), "FieldOrder");
		if (order != null && "item:DateTimeReceived".equals(child(order, null).getAttribute("FieldURI"))) {
			Comparator<Path> byReceived = Comparator.comparingLong(EwsServer::received);
			items.sort("Descending".equals(order.getAttribute("Order")) ? byReceived.reversed() : byReceived);
		}
		Element page = child(op, "IndexedPageItemView");
		int total = items.size();
		int max = page == null || page.getAttribute("MaxEntriesReturned").isEmpty() ? total : Integer.parseInt(page.getAttribute("MaxEntriesReturned"));
		int offset = page == null || page.getAttribute("Offset").isEmpty() ? 0 : Integer.parseInt(page.getAttribute("Offset"));
		if (page != null && "End".equals(page.getAttribute("BasePoint"))) {
			offset = Math.max(0, total - offset - max);
		}
		int end = Math.min(total, offset + max);
		sb.append("<m:FindItemResponseMessage ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode><m:RootFolder IndexedPagingOffset=\"")
				.append(end).append("\" TotalItemsInView=\"").append(total).append("\" IncludesLastItemInRange=\"").append(end >= total).append("\"><t:Items>");
		for (int i = offset; i < end; i++) {
			// The FindItem ItemShape is ignored: each item always comes with the summary
			// properties, where Exchange, for an IdOnly base shape, returns just the ItemId.
			item(items.get(i), false, false, sb);
		}
		sb.append("</t:Items></m:RootFolder></m:FindItemResponseMessage>");
	}

	private void updateItem(Element op, StringBuilder sb) throws Exception {
		for (Element change : children(child(op, "ItemChanges"), "ItemChange")) {
			Path p = itemPath(child(change, "ItemId").getAttribute("Id"));
			if (p == null) {
				error(sb, "UpdateItem", "ErrorItemNotFound", "The specified object was not found in the store.");
				continue;
			}
			// Only the IsRead field of a SetItemField is applied; other fields, and
			// AppendToItemField and DeleteItemField updates, change nothing yet are still answered
			// with success, whereas Exchange applies them.
			for (Element set : children(child(change, "Updates"), "SetItemField")) {
				Element isRead = child(child(set, "Message"), "IsRead");
				if (isRead != null) {
					Path flag = readFlag(p);
					if (Boolean.parseBoolean(isRead.getTextContent().trim())) {
						Files.write(flag, new byte[0]);
					} else {
						Files.deleteIfExists(flag);
					}
				}
			}
			sb.append("<m:UpdateItemResponseMessage ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode><m:Items><t:Message>").append(itemId(p))
					.append("</t:Message></m:Items><m:ConflictResults><t:Count>0</t:Count></m:ConflictResults></m:UpdateItemResponseMessage>");
		}
	}

	private void getFolder(Element op, StringBuilder sb) throws Exception {
		for (Element idEl : children(child(op, "FolderIds"), null)) {
			Path dir = folder(idEl);
			if (dir == null) {
				error(sb, "GetFolder", "ErrorFolderNotFound", "The specified folder could not be found in the store.");
				continue;
			}
			List<Path> items = items(dir);
			long unread = items.stream().filter(p -> !Files.exists(readFlag(p))).count();
			String id = esc(dir.getFileName().toString());
			// DisplayName is the directory name, where Exchange gives the folder's own name (such
			// as "Deleted Items" for deleteditems), and ChildFolderCount is always 0.
			sb.append("<m:GetFolderResponseMessage ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode><m:Folders><t:Folder><t:FolderId Id=\"")
					.append(id).append("\" ChangeKey=\"1\"/><t:FolderClass>IPF.Note</t:FolderClass><t:DisplayName>").append(id).append("</t:DisplayName><t:TotalCount>")
					.append(items.size()).append("</t:TotalCount><t:ChildFolderCount>0</t:ChildFolderCount><t:UnreadCount>").append(unread)
					.append("</t:UnreadCount></t:Folder></m:Folders></m:GetFolderResponseMessage>");
		}
	}

	private void delete(Path p, String type) throws IOException {
		if ("HardDelete".equals(type)) {
			Files.deleteIfExists(readFlag(p));
			Files.delete(p);
		} else {
			move(p, dir("MoveToDeletedItems".equals(type) ? "deleteditems" : "recoverableitemsdeletions", true));
		}
	}

	private Path move(Path p, Path dir) throws IOException {
		if (dir == null) {
			throw new IllegalArgumentException("The target folder could not be found in the store.");
		}
		Path target = dir.resolve(p.getFileName());
		for (int i = 1; Files.exists(target); i++) {
			target = dir.resolve(i + "-" + p.getFileName());
		}
		boolean read = Files.deleteIfExists(readFlag(p));
		Files.move(p, target, StandardCopyOption.ATOMIC_MOVE);
		if (read) {
			Files.write(readFlag(target), new byte[0]);
		}
		return target;
	}

	/**
	 * The item as a t:Message: the summary properties from its headers; with detail (GetItem) also
	 * the reply headers and the body of a plain-text mail; and its MIME content if asked.
	 */
	private StringBuilder item(Path p, boolean mime, boolean detail, StringBuilder sb) throws IOException {
		byte[] raw = Files.readAllBytes(p);
		Map<String, String> h = headers(new String(raw, StandardCharsets.ISO_8859_1));
		String received = DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochSecond(received(p) / 1000));
		String sent = received;
		try {
			sent = DateTimeFormatter.ISO_INSTANT.format(ZonedDateTime.parse(h.getOrDefault("date", "").replaceAll("\\s*\\(.*\\)$", ""), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant());
		} catch (Exception e) {
			// no usable Date header: the sent time is the received time
		}
		sb.append("<t:Message>").append(itemId(p)).append("<t:ParentFolderId Id=\"").append(esc(p.getParent().getFileName().toString())).append("\" ChangeKey=\"1\"/>");
		if (mime) {
			sb.append("<t:MimeContent CharacterSet=\"UTF-8\">").append(Base64.getEncoder().encodeToString(raw)).append("</t:MimeContent>");
		}
		sb.append("<t:ItemClass>IPM.Note</t:ItemClass><t:Subject>").append(esc(decode(h.getOrDefault("subject", "")))).append("</t:Subject><t:Size>").append(raw.length)
				.append("</t:Size><t:DateTimeReceived>").append(received).append("</t:DateTimeReceived><t:DateTimeSent>").append(sent)
				.append("</t:DateTimeSent><t:DateTimeCreated>").append(received).append("</t:DateTimeCreated>");
		if (h.containsKey("message-id")) {
			sb.append("<t:InternetMessageId>").append(esc(h.get("message-id"))).append("</t:InternetMessageId>");
		}
		if (h.containsKey("from")) {
			Matcher m = Pattern.compile("^(.*?)<([^>]*)>").matcher(h.get("from"));
			boolean named = m.find();
			String addr = named ? m.group(2).trim() : h.get("from").trim();
			String name = named ? decode(m.group(1).trim().replaceAll("^\"|\"$", "")) : addr;
			sb.append("<t:From><t:Mailbox><t:Name>").append(esc(name.isEmpty() ? addr : name)).append("</t:Name><t:EmailAddress>").append(esc(addr))
					.append("</t:EmailAddress><t:RoutingType>SMTP</t:RoutingType></t:Mailbox></t:From>");
		}
		if (detail) {
			String[] parts = new String(raw, StandardCharsets.UTF_8).split("\r?\n\r?\n", 2);
			String type = h.getOrDefault("content-type", "text/plain").toLowerCase();
			String encoding = h.getOrDefault("content-transfer-encoding", "7bit").toLowerCase();
			// A body is given only for a single-part plain-text mail in 7bit or 8bit; Exchange
			// also returns the body of HTML, multipart and quoted-printable or base64 mails.
			if (parts.length == 2 && type.startsWith("text/plain") && (encoding.equals("7bit") || encoding.equals("8bit"))) {
				sb.append("<t:Body BodyType=\"Text\">").append(esc(parts[1])).append("</t:Body>");
			}
			for (String[] field : new String[][] {{"in-reply-to", "InReplyTo"}, {"references", "References"}}) {
				if (h.containsKey(field[0])) {
					sb.append("<t:").append(field[1]).append('>').append(esc(h.get(field[0]))).append("</t:").append(field[1]).append('>');
				}
			}
		}
		return sb.append("<t:IsRead>").append(Files.exists(readFlag(p))).append("</t:IsRead></t:Message>");
	}

	private static String itemId(Path p) {
		return "<t:ItemId Id=\"" + esc(p.getParent().getFileName() + "/" + p.getFileName()) + "\" ChangeKey=\"" + received(p) + "\"/>";
	}

	private static long received(Path p) {
		return p.toFile().lastModified();
	}

	private static Path readFlag(Path p) {
		return p.resolveSibling(p.getFileName() + ".read");
	}

	private static List<Path> items(Path dir) {
		File[] files = dir.toFile().listFiles((d, n) -> n.endsWith(".eml"));
		List<Path> list = new ArrayList<>();
		if (files != null) {
			Arrays.sort(files);
			for (File file : files) {
				list.add(file.toPath());
			}
		}
		return list;
	}

	/** An item id is "folder/file"; null when no such item. */
	private Path itemPath(String id) {
		int slash = id.indexOf('/');
		Path dir = slash > 0 ? dir(id.substring(0, slash), false) : null;
		Path p = dir == null ? null : dir.resolve(id.substring(slash + 1)).normalize();
		return p != null && p.getParent().equals(dir) && Files.isRegularFile(p) ? p : null;
	}

	/** The folder of a FolderId or DistinguishedFolderId element (the directory of that name, any case). */
	private Path folder(Element idEl) {
		if (idEl == null) {
			return null;
		}
		return dir(idEl.getAttribute("Id"), "DistinguishedFolderId".equals(idEl.getLocalName()));
	}

	private Path dir(String name, boolean create) {
		File[] dirs = root.toFile().listFiles(File::isDirectory);
		for (File d : dirs == null ? new File[0] : dirs) {
			if (d.getName().equalsIgnoreCase(name)) {
				return d.toPath();
			}
		}
		if (!create || name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".")) {
			return null;
		}
		try {
			return Files.createDirectories(root.resolve(name));
		} catch (IOException e) {
			return null;
		}
	}

	private static boolean hasMime(Element op) {
		Element shape = child(op, "ItemShape");
		if (shape == null) {
			return false;
		}
		Element include = child(shape, "IncludeMimeContent");
		if (include != null && Boolean.parseBoolean(include.getTextContent().trim())) {
			return true;
		}
		for (Element uri : children(child(shape, "AdditionalProperties"), "FieldURI")) {
			if ("item:MimeContent".equals(uri.getAttribute("FieldURI"))) {
				return true;
			}
		}
		return false;
	}

	/** Header fields of a message, unfolded, by lower-case name (the first of each name). */
	static Map<String, String> headers(String mail) {
		Map<String, String> h = new LinkedHashMap<>();
		String head = mail.split("\r?\n\r?\n", 2)[0].replaceAll("\r?\n[ \t]+", " ");
		for (String line : head.split("\r?\n")) {
			int colon = line.indexOf(':');
			if (colon > 0) {
				h.putIfAbsent(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
			}
		}
		return h;
	}

	/** Decodes RFC 2047 encoded words (B and Q). */
	static String decode(String s) {
		Matcher m = Pattern.compile("=\\?([^?]+)\\?([BbQq])\\?([^?]*)\\?=(\\s+(?==\\?))?").matcher(s);
		StringBuilder out = new StringBuilder();
		while (m.find()) {
			byte[] bytes;
			if (m.group(2).equalsIgnoreCase("B")) {
				bytes = Base64.getMimeDecoder().decode(m.group(3));
			} else {
				java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
				String q = m.group(3).replace('_', ' ');
				for (int i = 0; i < q.length(); i++) {
					if (q.charAt(i) == '=' && i + 2 < q.length()) {
						b.write(Integer.parseInt(q.substring(i + 1, i + 3), 16));
						i += 2;
					} else {
						b.write(q.charAt(i));
					}
				}
				bytes = b.toByteArray();
			}
			m.appendReplacement(out, Matcher.quoteReplacement(new String(bytes, java.nio.charset.Charset.forName(m.group(1)))));
		}
		return m.appendTail(out).toString();
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static Element child(Element parent, String localName) {
		List<Element> list = children(parent, localName);
		return list.isEmpty() ? null : list.get(0);
	}

	static List<Element> children(Element parent, String localName) {
		List<Element> list = new ArrayList<>();
		if (parent != null) {
			for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) {
					list.add((Element) n);
				}
			}
		}
		return list;
	}
}
