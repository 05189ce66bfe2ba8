/*
 * Entry point of the CLI: main registers six subcommands on a root command and lets picocli run
 * the one named on the command line, while the root command itself only prints a banner or a
 * hand-written help box.
 */
import picocli.CommandLine;

@CommandLine.Command(name="harness")
public class Harness implements Runnable {

    /**
     * An ordinary boolean option rather than a picocli usage flag, so -h reaches run, which prints
     * the help box itself.
     */
    @CommandLine.Option(names={"-h", "--help"})
    private boolean isHelp = false;
    /**
     * Each subcommand gets a fresh instance whose option fields picocli fills from the arguments.
     */
    public static void main(String[] args){
        CommandLine commandLine = new CommandLine(new Harness());
        commandLine.addSubcommand("login", new Login());
        commandLine.addSubcommand("app", new Applications());
        commandLine.addSubcommand("deploy", new Deploy());
        commandLine.addSubcommand("approve", new Approve());
        commandLine.addSubcommand("status", new Status());
        commandLine.addSubcommand("logout", new Logout());
        // RunLast executes the last command parsed, so "harness deploy -i" runs Deploy alone and
        // plain "harness" runs this class's run.
        commandLine.parseWithHandler(new CommandLine.RunLast(), args);
    }

    @Override
    public void run(){
        // Clearing showBanner stops the banner from printing after the help box. With no options,
        // only the banner prints.
        boolean showBanner = true;
        if(this.isHelp){
            showBanner = false;
            System.out.println("-------------------------------------------------------------");
            System.out.println("| Usage: harness [COMMAND]                                   |");
            System.out.println("| Commands:                                                  |");
            System.out.println("| 1] login                                                   |");
            System.out.println("| 2] app                                                     |");
            System.out.println("| 3] deploy                                                  |");
            System.out.println("| 4] approve                                                 |");
            System.out.println("| 5] status                                                  |");
            System.out.println("| For command Specific details try 'harness <Command> --help |");
            System.out.println("-------------------------------------------------------------");
        }
        if(showBanner) {
            System.out.println("------------------------------------------------------------------");
            System.out.println("| Get Ship Done - HARNESS                                        |");
            System.out.println("| Try the 'harness -h' command to understand the functionalities |");
            System.out.println("------------------------------------------------------------------");
        }

    }
}
