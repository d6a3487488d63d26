/*
 * Stand-in for the application hosting service that the CLI talks to. It is not a product of its
 * own: it answers the calls listed in ../shared/jobs.md, computing each answer from what it keeps
 * while it runs and from the request. The API is served over HTTPS on localhost; each load balancer
 * and app container is a plain HTTP server on a loopback port. What the uploads bring is written
 * under FOLDER/<app>/lb and FOLDER/<app>/app1, app2, ... so that a user can look, and each call
 * with its status is added to FOLDER/calls.log.
 *
 * Start: java -cp target/rallerio-cli.jar stubs/ServiceStub.java PORT EMAIL PASSWORD [FOLDER]
 * PORT 0 takes a free port. FOLDER defaults to stubs/data; at the first start a self-signed key for
 * localhost is made there (localhost.p12, password changeit), the CLI's trust store.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

@SuppressWarnings("unchecked")
public class ServiceStub
{
  static final String key_password = "changeit";
  static final String deleted_entry = "__rallerio_cloudcode_deleted__.json";

  static String email;
  static String password;
  static File folder;

  static final Set<String> tokens = new HashSet<String>();
  static final Map<String, Cluster> clusters = new HashMap<String, Cluster>();
  static final Map<String, Cluster> requests = new HashMap<String, Cluster>();
  static int last_id = 0;

  static class Cluster
  {
    String name;
    String region;
    String request_id;
    boolean provisioned;
    String certificate;
    Node lb;
    List<Node> apps = new ArrayList<Node>();
    Map<String, JSONObject> domains = new LinkedHashMap<String, JSONObject>();
    // what the last lbinstupdate with d=1 routed; a refresh without it keeps them
    JSONArray routed = new JSONArray();
  }

  static class Node
  {
    Cluster cluster;
    String dir_name;
    HttpServer server;

    String address() { return "127.0.0.1:" + server.getAddress().getPort(); }

    File dir() { return new File(new File(folder, cluster.name), dir_name); }
  }

  public static void main(String[] args) throws Exception
  {
    if(args.length < 3) {
      System.out.println("Usage: ServiceStub PORT EMAIL PASSWORD [FOLDER]");
      System.exit(1);
    }
    email = args[1];
    password = args[2];
    folder = new File(args.length > 3 ? args[3] : "stubs/data");
    folder.mkdirs();

    File key_file = new File(folder, "localhost.p12");
    if(!key_file.exists()) {
      Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
          "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
          "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-storetype", "PKCS12",
          "-keystore", key_file.getPath(), "-storepass", key_password, "-keypass", key_password)
          .inheritIO().start();
      if(keytool.waitFor() != 0)
        throw new IOException("keytool failed to make " + key_file);
    }

    KeyStore store = KeyStore.getInstance("PKCS12");
    try(FileInputStream in = new FileInputStream(key_file)) {
      store.load(in, key_password.toCharArray());
    }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(store, key_password.toCharArray());
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(keys.getKeyManagers(), null, null);

    HttpsServer api = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
    api.setHttpsConfigurator(new HttpsConfigurator(ssl));
    api.createContext("/", exchange -> serve(exchange, null));
    api.start();

    System.out.println("API on https://localhost:" + api.getAddress().getPort() + "/ - trust store " + key_file.getPath() + " (password " + key_password + ")");
  }

  static Node start_node(Cluster cluster, String dir_name) throws IOException
  {
    Node node = new Node();
    node.cluster = cluster;
    node.dir_name = dir_name;
    node.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    node.server.createContext("/", exchange -> serve(exchange, node));
    node.server.start();
    node.dir().mkdirs();
    return node;
  }

  static class Refused extends Exception
  {
    int status;

    Refused(int status, String message)
    {
      super(message);
      this.status = status;
    }
  }

  static void serve(HttpExchange exchange, Node node) throws IOException
  {
    int status = 200;
    String answer;
    synchronized(ServiceStub.class) {
      try {
        answer = answer(exchange, node);
      } catch(Refused e) {
        status = e.status;
        answer = e.getMessage();
      } catch(Exception e) {
        status = 400;
        answer = "Bad request: " + e;
      }
      // Each call is logged before it is answered, so whoever has the answer finds the call logged.
      Files.writeString(new File(folder, "calls.log").toPath(), status + " " + exchange.getRequestMethod() + " "
          + (node == null ? "api" : node.cluster.name + "/" + node.dir_name) + " " + exchange.getRequestURI() + "\n",
          StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
    byte[] body = answer.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(status, body.length);
    exchange.getResponseBody().write(body);
    exchange.close();
  }

  static Map<String, String> query(HttpExchange exchange)
  {
    Map<String, String> params = new HashMap<String, String>();
    String raw = exchange.getRequestURI().getRawQuery();
    if(raw == null)
      return params;
    for(String part : raw.split("&")) {
      int eq = part.indexOf('=');
      if(eq > 0)
        params.put(part.substring(0, eq), URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
    }
    return params;
  }

  static String answer(HttpExchange exchange, Node node) throws Exception
  {
    String call = exchange.getRequestURI().getPath().substring(1);
    Map<String, String> params = query(exchange);
    byte[] body = exchange.getRequestBody().readAllBytes();

    if(node == null && call.equals("clogin")) {
      JSONObject login = (JSONObject)new JSONParser().parse(new String(body, StandardCharsets.UTF_8));
      if(!email.equals(login.get("email")) || !password.equals(login.get("pass")))
        return "{\"ok\":0,\"err\":\"Wrong email or password for: " + login.get("email") + "\"}";
      String token = UUID.randomUUID().toString();
      tokens.add(token);
      exchange.getResponseHeaders().add("Set-Cookie", "cxu=" + token);
      return "{\"ok\":1}";
    }

    String cookie = exchange.getRequestHeaders().getFirst("Cookie");
    String token = cookie != null && cookie.startsWith("cxu=") ? cookie.substring(4) : "";
    if(node == null && call.equals("clogout")) {
      return tokens.remove(token) ? "Signed out" : "Not signed in";
    }
    if(!tokens.contains(token))
      throw new Refused(401, "Unknown token - sign in first");

    String cname = params.get("cname");
    if(node != null) {
      if(!node.cluster.name.equals(cname))
        throw new Refused(404, "App not found on this server: " + cname);
      return node == node.cluster.lb ? balancer(call, params, body, node) : container(call, params, body, node);
    }

    if(call.equals("launchcluster"))
      return launch((JSONObject)new JSONParser().parse(new String(body, StandardCharsets.UTF_8)));
    if(call.equals("prvstatus"))
      return provision_status(params.get("id"));
    if(call.equals("prvpending")) {
      Cluster pending = clusters.get(cname);
      if(pending == null)
        throw new Refused(404, "No provisioning request for: " + cname);
      return "{\"id\":\"" + (pending.provisioned ? "done" : pending.request_id) + "\"}";
    }

    Cluster cluster = clusters.get(cname);
    if(cluster == null || !cluster.provisioned)
      throw new Refused(404, "App not found: " + cname);

    switch(call) {
      case "clientclusters": {
        JSONObject set = new JSONObject();
        JSONArray lb = new JSONArray();
        lb.add(cluster.lb.address());
        JSONArray app = new JSONArray();
        for(Node container : cluster.apps)
          app.add(container.address());
        set.put("lb", lb);
        set.put("app", app);
        return set.toJSONString();
      }
      case "clienturl":
        return "http://" + cluster.lb.address() + "/";
      case "migratecluster": {
        JSONObject move = (JSONObject)new JSONParser().parse(new String(body, StandardCharsets.UTF_8));
        String new_name = (String)move.get("name");
        if(clusters.containsKey(new_name))
          throw new Refused(409, "App already exists: " + new_name);
        clusters.remove(cluster.name);
        new File(folder, cluster.name).renameTo(new File(folder, new_name));
        cluster.name = new_name;
        cluster.region = (String)move.get("region");
        return request(cluster);
      }
      case "db_ssl": {
        boolean on = "1".equals(params.get("ssl"));
        Files.writeString(new File(cluster.lb.dir().getParentFile(), "db_ssl").toPath(), on ? "1" : "0");
        return "Database SSL switched " + (on ? "on" : "off") + " for: " + cname;
      }
      case "lctemplate": {
        for(Node container : cluster.apps)
          delete(new File(container.dir(), "cloud"));
        return "Renewed " + cname + " from template " + params.get("t") + ": cloud code removed from " + cluster.apps.size() + " app containers";
      }
      case "upssl": {
        if(!cluster.lb.address().equals(params.get("ep")))
          throw new Refused(400, "Not the load balancer of " + cname + ": " + params.get("ep"));
        File ssl = new File(cluster.lb.dir(), "ssl");
        delete(ssl);
        int count = unzip(body, ssl, null);
        for(String file : new String[] { params.get("cert"), params.get("pkey"), params.get("echain") }) {
          if(file != null && !new File(ssl, file).exists())
            throw new Refused(400, "Missing from the certificate package: " + file);
        }
        cluster.certificate = params.get("cert");
        return "Stored certificate " + params.get("cert") + " with key " + params.get("pkey")
            + (params.get("echain") != null ? " and chain " + params.get("echain") : "") + " for " + cname + ": " + count + " files";
      }
      case "rdomain":
      case "ldomains":
      case "vdomains":
      case "rmdomain":
        return domains(call, params, cluster);
    }
    throw new Refused(404, "Unknown call: " + call);
  }

  static String launch(JSONObject order) throws Exception
  {
    String name = (String)order.get("name");
    if(clusters.containsKey(name))
      throw new Refused(409, "App already exists: " + name);
    Cluster cluster = new Cluster();
    cluster.name = name;
    cluster.region = (String)order.get("region");
    for(Object entry : (JSONArray)order.get("provision")) {
      String role = (String)((JSONObject)entry).get("role");
      if(role.equals("4"))
        cluster.apps.add(start_node(cluster, "app" + (cluster.apps.size() + 1)));
      else if(role.equals("1"))
        cluster.lb = start_node(cluster, "lb");
    }
    if(cluster.lb == null || cluster.apps.isEmpty())
      throw new Refused(400, "A cluster needs a load balancer (role 1) and an app container (role 4)");
    return request(cluster);
  }

  static String request(Cluster cluster)
  {
    cluster.request_id = "prv" + (++last_id);
    cluster.provisioned = false;
    clusters.put(cluster.name, cluster);
    requests.put(cluster.request_id, cluster);
    return "{\"id\":\"" + cluster.request_id + "\"}";
  }

  // A request stays pending until its status is first asked for.
  static String provision_status(String id) throws Refused
  {
    Cluster cluster = requests.get(id);
    if(cluster == null)
      throw new Refused(404, "Unknown provisioning request: " + id);
    if(!cluster.provisioned) {
      cluster.provisioned = true;
      throw new Refused(503, "Provisioning " + cluster.name + " - pending");
    }
    return "Provisioned " + cluster.name + " in region " + cluster.region + " with " + cluster.apps.size() + " app containers";
  }

  static String domains(String call, Map<String, String> params, Cluster cluster) throws Exception
  {
    JSONObject result = new JSONObject();
    if(call.equals("ldomains")) {
      result.put("domains", new JSONArray());
      ((JSONArray)result.get("domains")).addAll(cluster.domains.values());
      return result.toJSONString();
    }
    if(call.equals("vdomains")) {
      for(JSONObject domain : cluster.domains.values()) {
        String outcome = "alreadyValidated";
        if(((Long)domain.get("s")) == 0) {
          outcome = "validatedSuccessfully";
          try {
            InetAddress.getByName((String)domain.get("name"));
            domain.put("s", 1L);
          } catch(IOException e) {
            outcome = "failedToValidate";
          }
        }
        if(!result.containsKey(outcome))
          result.put(outcome, new JSONArray());
        ((JSONArray)result.get(outcome)).add(domain);
      }
      return result.toJSONString();
    }

    JSONArray named = new JSONArray();
    for(String name : params.get("domains").split(",")) {
      if(call.equals("rmdomain")) {
        if(cluster.domains.containsKey(name))
          named.add(cluster.domains.remove(name));
        continue;
      }
      if(!cluster.domains.containsKey(name)) {
        JSONObject domain = new JSONObject();
        domain.put("name", name);
        domain.put("txt", "rallerio-verify=" + Integer.toHexString((cluster.name + "/" + name).hashCode()));
        domain.put("s", 0L);
        cluster.domains.put(name, domain);
      }
      JSONObject created = new JSONObject();
      created.put("name", name);
      created.put("txt", cluster.domains.get(name).get("txt"));
      named.add(created);
    }
    result.put(call.equals("rmdomain") ? "removed" : "domains", named);
    return result.toJSONString();
  }

  static String balancer(String call, Map<String, String> params, byte[] body, Node lb) throws Exception
  {
    Cluster cluster = lb.cluster;
    switch(call) {
      case "lbinstupdate": {
        JSONObject routes = new JSONObject();
        JSONArray apps = new JSONArray();
        for(Node container : cluster.apps)
          apps.add(container.address());
        JSONArray domains = cluster.routed;
        if("1".equals(params.get("d"))) {
          domains = new JSONArray();
          for(JSONObject domain : cluster.domains.values()) {
            if(((Long)domain.get("s")) == 1)
              domains.add(domain.get("name"));
          }
          cluster.routed = domains;
        }
        routes.put("app", apps);
        routes.put("domains", domains);
        Files.writeString(new File(lb.dir(), "routes.json").toPath(), routes.toJSONString());
        return "Routing " + cluster.name + " to " + apps.size() + " app containers and " + domains.size() + " validated domains";
      }
      case "staticspush": {
        File statics = new File(lb.dir(), "statics");
        if("1".equals(params.get("r")))
          delete(statics);
        return "Unpacked " + unzip(body, statics, null) + " static files for " + cluster.name;
      }
      case "cconfig": {
        String file = params.containsKey("asset") ? params.get("asset") : params.get("config");
        Files.write(new File(lb.dir(), file).toPath(), body);
        return "Stored " + file + " (" + body.length + " bytes) for " + cluster.name;
      }
      case "issl":
        if(cluster.certificate == null)
          throw new Refused(404, "No certificate to install for: " + cluster.name);
        Files.writeString(new File(lb.dir(), "installed_certificate").toPath(), cluster.certificate);
        return "Installed " + cluster.certificate + " on the load balancer of " + cluster.name;
      case "getssl": {
        List<String> names = new ArrayList<String>();
        JSONObject set = (JSONObject)new JSONParser().parse(new String(body, StandardCharsets.UTF_8));
        for(Object entry : (JSONArray)set.get("dns")) {
          JSONObject dns = (JSONObject)entry;
          if(dns.get("host") == null)
            names.add((String)dns.get("name"));
          else {
            for(Object host : (JSONArray)dns.get("host"))
              names.add(host + "." + dns.get("name"));
          }
        }
        Files.write(new File(lb.dir(), "ssl_request.json").toPath(), body);
        cluster.certificate = "certificate for " + String.join(", ", names);
        return "Requested a certificate for " + names.size() + " names of " + cluster.name + ": " + String.join(", ", names);
      }
    }
    throw new Refused(404, "Unknown call: " + call);
  }

  static String container(String call, Map<String, String> params, byte[] body, Node app) throws Exception
  {
    String name = app.cluster.name;
    switch(call) {
      case "envpush": {
        JSONObject env = (JSONObject)new JSONParser().parse(new String(body, StandardCharsets.UTF_8));
        Files.write(new File(app.dir(), "env.json").toPath(), body);
        return "Stored " + env.size() + " environment variables for " + name;
      }
      case "cconfig": {
        Files.write(new File(app.dir(), params.get("env")).toPath(), body);
        return "Stored " + params.get("env") + " (" + body.length + " bytes) for " + name;
      }
      case "cfilepush": {
        if("1".equals(params.get("rp"))) {
          delete(new File(app.dir(), "cloud"));
          delete(new File(app.dir(), "public"));
        }
        List<String> deleted = new ArrayList<String>();
        int count = unzip(body, app.dir(), deleted);
        for(String file : deleted)
          Files.deleteIfExists(new File(new File(app.dir(), "cloud"), file).toPath());
        return "Cloud code of " + name + " (main " + params.get("f") + "): " + count + " files written, " + deleted.size() + " deleted";
      }
      case "apppush": {
        File target = new File(app.dir(), "app");
        delete(target);
        String started = ", container startup wait " + params.get("await") + " s";
        if("tar".equals(params.get("pkgt"))) {
          target.mkdirs();
          Files.write(new File(target, name + ".tar.gz").toPath(), body);
          return "Deployed " + name + " (" + params.get("build") + " build, Node.js " + params.get("nv") + "): " + body.length + " bytes kept" + started;
        }
        return "Deployed " + name + " (" + params.get("build") + " build): " + unzip(body, target, null) + " files unpacked" + started;
      }
      case "nvchange":
        Files.writeString(new File(app.dir(), "node_version").toPath(), params.get("nv"));
        return "Node.js version of " + name + " set to " + params.get("nv");
    }
    throw new Refused(404, "Unknown call: " + call);
  }

  // Writes the archive's files under into and returns how many; the cloud code's deleted-files
  // entry is not written but its names are added to deleted.
  static int unzip(byte[] data, File into, List<String> deleted) throws Exception
  {
    int count = 0;
    try(ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
      ZipEntry entry;
      while((entry = zip.getNextEntry()) != null) {
        if(entry.isDirectory())
          continue;
        if(deleted != null && entry.getName().equals(deleted_entry)) {
          for(Object file : (JSONArray)new JSONParser().parse(new String(zip.readAllBytes(), StandardCharsets.UTF_8)))
            deleted.add((String)file);
          continue;
        }
        File file = new File(into, entry.getName());
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), zip.readAllBytes());
        count++;
      }
    }
    return count;
  }

  static void delete(File dir) throws IOException
  {
    if(dir.exists()) {
      try(var walk = Files.walk(dir.toPath())) {
        for(var path : walk.sorted(Comparator.reverseOrder()).toArray(java.nio.file.Path[]::new))
          Files.delete(path);
      }
    }
  }
}
