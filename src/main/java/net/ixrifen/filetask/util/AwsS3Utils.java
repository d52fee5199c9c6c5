/*
 * Lists, reads and writes objects in Amazon S3, mapping local File paths laid out as
 * <root>/<region>/<bucket>/<key parts> to a region, bucket and object key. Each public operation
 * that takes a File builds its own client through connect, using the default credentials profile.
 * isS3Path decides whether a path belongs to that layout, and makeStreamFromStoredName or
 * getFilesInBucket then turn the path into S3 calls.
 */
package net.ixrifen.filetask.util;

import com.amazonaws.auth.profile.ProfileCredentialsProvider;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.PutObjectResult;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class AwsS3Utils {

    static Logger logger = Logger.getLogger("spry.ui");

    /**
     * Returns (bucket, key) pairs whose key contains ".std" in any case, e.g. "runs/A.STD.gz"; on
     * any failure it returns whatever was gathered so far, possibly an empty list.
     */
    public static List<Pair<String, String>> listFiles(AmazonS3 s3, String bucketName) {
        List<Pair<String, String>> files = Lists.newArrayList();
        try {
            ObjectListing objectListing = s3.listObjects(new ListObjectsRequest().withBucketName(bucketName));
            while (true) {
                for (S3ObjectSummary obj : objectListing.getObjectSummaries()) {
                    if (obj.getKey().toLowerCase().contains(".std")) {
                        files.add(new Pair<>(bucketName, obj.getKey()));
                    }
                }
                // A truncated listing means more keys remain; listNextBatchOfObjects fetches the
                // page after the previous listing's last key, so a bucket of any size is walked
                // page by page.
                if (!objectListing.isTruncated()) {
                    break;
                }
                objectListing = s3.listNextBatchOfObjects(objectListing);
            }
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
            String userHome = System.getProperty("user.home");
            logger.info("user home is " + userHome);
            File awsDir = new File(userHome, ".aws");
            if (!awsDir.exists()) {
                logger.info("Expected .aws dir " + awsDir.getAbsolutePath() + " does not exist");
            } else {
                File credFile = new File(awsDir, "credentials");
                if (!credFile.exists()) {
                    logger.info("Expected credentials file " + credFile.getAbsolutePath() + " does not exist");
                    File txtMistake = new File(awsDir, "credentials.txt");
                    if (txtMistake.exists()) {
                        logger.info("File " + txtMistake.getAbsolutePath() + " may need to be renamed to " + credFile.getAbsolutePath());
                    }
                }
            }
        } catch (Exception s3e) {
            s3e.printStackTrace();
        }
        return files;
    }

    public static InputStream getFile(AmazonS3 s3, Pair<String, String> objectKey) {
        return getFile(s3, objectKey.first, objectKey.second);
    }

    /**
     * The caller owns the returned stream and should close it so the underlying HTTP connection is
     * released.
     */
    public static InputStream getFile(AmazonS3 s3, String bucket, String objectName) {
        S3Object fullObject = s3.getObject(new GetObjectRequest(bucket, objectName));
        return fullObject.getObjectContent();
    }


    /**
     * dest must follow the root/region/bucket/key layout; the region part is ignored because the
     * given client is used, and a failed upload surfaces as an exception from putObject rather
     * than a false result.
     */
    public static boolean putFile(AmazonS3 s3, File source, String dest) {
        final S3Path sp = S3Path.fromFile(new File(dest));
        PutObjectResult por = s3.putObject(sp.bucket, sp.filePath, source);
        return por != null;
    }
    private static class S3Path {
        String region = null;
        String bucket = null;
        String filePath = null;

        // path layout: <root>/<region>/<bucket>/<object key parts...>
        public static S3Path fromFile(File f) {
            // Path iteration skips the root, so "s3/us-east-1/mybucket/a/b.std" yields [s3,
            // us-east-1, mybucket, a, b.std]: index 0 is ignored, region is "us-east-1", bucket
            // "mybucket" and key "a/b.std". Fewer than three names throws
            // IndexOutOfBoundsException, and exactly three gives an empty key.
            List<String> names = Lists.newArrayList();
            Iterator<Path> pathNames = f.toPath().iterator();
            while (pathNames.hasNext()) {
                names.add(pathNames.next().getFileName().toString());
            }
            S3Path path = new S3Path();
            path.bucket = names.get(2);
            path.region = names.get(1);
            path.filePath = String.join("/", names.subList(3, names.size()));
            return path;
        }
    }

    /**
     * ProfileCredentialsProvider reads the default profile from the local AWS credentials file,
     * which is why listFiles checks that file on failure.
     */
    public static AmazonS3 connect(String region) {
        return AmazonS3ClientBuilder.standard().withRegion(region).withCredentials(new ProfileCredentialsProvider()).build();
    }

    /**
     * The folder's name is taken as the bucket and its parent's name as the region; each key
     * becomes a File under bucketFile, so a key like "a/b.std" maps to bucketFile/a/b.std.
     */
    public static List<File> getFilesInBucket(File bucketFile) {
        String bucket = bucketFile.getName();
        String region = bucketFile.getParentFile().getName();
        List<Pair<String,String>> bucketFiles = listFiles(connect(region), bucket);
        return bucketFiles.stream().map(bfp -> new File(bucketFile, bfp.second)).collect(Collectors.toList());
    }

    /**
     * Does this file exist as an unloaded file in S3?
     * @param f File to check
     * @return true if the File path has an ancestor folder named s3
     */
    public static boolean isS3Path(File f) {
        // Starts at the parent, so f itself named "s3" does not count; the match is exact and
        // case-sensitive, e.g. "data/s3/us-east-1/b/k.std" is true and "data/S3/x" is false.
        File p = f.getParentFile();
        while (p != null) {
            if (p.getName().equals("s3")) {
                logger.fine("True for " + f.getAbsolutePath());
                return true;
            }
            p = p.getParentFile();
        }
        return false;

    }

    /**
     * Get an InputStream to an S3 file
     *
     * @param f path to be turned into bucket and file name
     * @return InputStream to the S3 bucket file associated with this
     */
    public static InputStream makeStreamFromStoredName(File f) {
        // f must follow the same layout as putFile's dest, and a new client is built for the
        // file's region on each call.
        final S3Path sp = S3Path.fromFile(f);
        return getFile(connect(sp.region),sp.bucket, sp.filePath);
    }

}
