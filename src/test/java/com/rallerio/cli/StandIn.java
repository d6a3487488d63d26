package com.rallerio.cli;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.yahoo.platform.yui.compressor.JavaScriptCompressor;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Starts the service stand-in from stubs/ once for the test run, on a free loopback port, and
 * points the program at it: the endpoint setting and the stand-in's key as trust store. Tests
 * extend this class so that both are set before CommandLineParser is first loaded.
 */
abstract class StandIn
{
  static final String email = "me@example.com";
  static final String password = "Secret1!";

  static final File data;
  static final List<String> settings = new ArrayList<String>();
  static final String class_path;

  static
  {
    try {
      data = Files.createTempDirectory("stand-in").toFile();
      Process stub = new ProcessBuilder(java(), "-cp", path_of(JSONObject.class), "stubs/ServiceStub.java", "0", email, password, data.getPath())
          .redirectErrorStream(true).start();
      Runtime.getRuntime().addShutdownHook(new Thread(stub::destroyForcibly));
      BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream()));
      String line;
      while((line = out.readLine()) != null && !line.startsWith("API on "))
        System.out.println(line);
      if(line == null)
        throw new IllegalStateException("the stand-in did not start");
      settings.add("-Drallerio.endpoint=" + line.substring("API on ".length(), line.indexOf('/', "API on https://".length()) + 1));
      settings.add("-Djavax.net.ssl.trustStore=" + new File(data, "localhost.p12"));
      settings.add("-Djavax.net.ssl.trustStorePassword=changeit");
      for(String setting : settings) {
        String[] pair = setting.substring(2).split("=", 2);
        System.setProperty(pair[0], pair[1]);
      }
      class_path = path_of(cli.class) + File.pathSeparator + path_of(JavaScriptCompressor.class) + File.pathSeparator + path_of(JSONObject.class);
    } catch(Exception e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  static String java()
  {
    return System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
  }

  static String path_of(Class<?> type) throws Exception
  {
    return new File(type.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
  }

  interface Step
  {
    void run() throws Exception;
  }

  /** What the step printed. */
  static String printed(Step step) throws Exception
  {
    PrintStream original = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buffer, true, "UTF-8"));
    try {
      step.run();
    } finally {
      System.setOut(original);
    }
    String text = buffer.toString("UTF-8");
    original.print(text);
    return text;
  }

  static Context signed_in(File working_dir)
  {
    Context context = new Context();
    context.user = email;
    context.pass = password;
    context.working_dir = working_dir == null ? null : working_dir.getPath();
    assertTrue(cli.Login(context));
    return context;
  }

  /** Launches a cluster through the API as the program does; the stand-in provisions it once asked. */
  static void new_app(String name, int instances) throws Exception
  {
    Context context = signed_in(null);
    StringBuilder provision = new StringBuilder("{\"role\":\"1\"}");
    for(int i = 0; i < instances; i++)
      provision.append(",{\"role\":\"4\"}");
    String result = CommandLineParser.ExecCommandWithOutput(context, "launchcluster", "{\"name\":\"" + name + "\",\"region\":\"1\",\"provision\":[" + provision + "]}");
    String id = (String)((JSONObject)new JSONParser().parse(result)).get("id");
    assertThrows(Exception.class, () -> CommandLineParser.ExecGet(context, "prvstatus?id=" + id));
    CommandLineParser.ExecGet(context, "prvstatus?id=" + id);
  }

  /** true when deploy with these words succeeds; what it printed is in the last field. */
  static String last_printed;

  static boolean deploy(Context context, String words) throws Exception
  {
    boolean[] result = new boolean[1];
    last_printed = printed(() -> result[0] = cli.DeployCommand(CommandLineParser.ParseArgs(words), context, true));
    return result[0];
  }

  /** A file the stand-in keeps for an app, as "app/lb/statics/x.js". */
  static File kept(String path)
  {
    return new File(data, path);
  }

  /** How many calls the stand-in logged that hold every fragment. */
  static long received(String... fragments) throws Exception
  {
    return Files.readAllLines(new File(data, "calls.log").toPath()).stream()
        .filter(line -> Arrays.stream(fragments).allMatch(line::contains)).count();
  }

  static class Ran
  {
    int exit_code;
    String output;
  }

  /** Starts the program as its users do, in dir. */
  static Process start(File dir, String... args) throws Exception
  {
    List<String> command = new ArrayList<String>();
    command.add(java());
    command.addAll(settings);
    command.addAll(Arrays.asList("-cp", class_path, "com.rallerio.cli.cli"));
    command.addAll(Arrays.asList(args));
    return new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
  }

  /** Runs the program in dir with input piped in, to its end. */
  static Ran run(File dir, String input, String... args) throws Exception
  {
    Process program = start(dir, args);
    program.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
    program.getOutputStream().close();
    Ran ran = new Ran();
    ran.output = new String(program.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertTrue(program.waitFor(60, TimeUnit.SECONDS));
    ran.exit_code = program.exitValue();
    System.out.print(ran.output);
    return ran;
  }

  static int count(String text, String fragment)
  {
    return text.split(java.util.regex.Pattern.quote(fragment), -1).length - 1;
  }

  static void write(File dir, String path, String text) throws Exception
  {
    File file = new File(dir, path);
    file.getParentFile().mkdirs();
    Files.writeString(file.toPath(), text);
  }
}
