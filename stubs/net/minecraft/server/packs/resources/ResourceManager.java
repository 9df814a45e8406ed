// Stand-in for Minecraft's ResourceManager over folder datapacks: each pack's data/<namespace>/<path> files.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;

public final class ResourceManager {
    private final List<Path> dataFolders;

    /** @param dataFolders each pack's data folder, lowest priority first */
    public ResourceManager(List<Path> dataFolders) {
        this.dataFolders = List.copyOf(dataFolders);
    }

    /** Files under data/<namespace>/<path>/, by id "<namespace>:<path>/<file>"; a later pack wins. */
    public Map<Identifier, Resource> listResources(String path, Predicate<Identifier> filter) {
        Map<Identifier, Resource> found = new TreeMap<>();
        try {
            for (Path data : dataFolders) {
                if (!Files.isDirectory(data)) continue;
                try (Stream<Path> namespaces = Files.list(data)) {
                    for (Path namespace : namespaces.filter(Files::isDirectory).toList()) {
                        Path root = namespace.resolve(path);
                        if (!Files.isDirectory(root)) continue;
                        try (Stream<Path> files = Files.walk(root)) {
                            for (Path file : files.filter(Files::isRegularFile).toList()) {
                                String relative = namespace.relativize(file).toString().replace('\\', '/');
                                Identifier id = Identifier.fromNamespaceAndPath(namespace.getFileName().toString(), relative);
                                if (filter.test(id)) found.put(id, new Resource(file));
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return found;
    }
}
